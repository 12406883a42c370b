/*
 * Edits the offers of one service category. It loads items and add-ons, then the category's
 * existing offers, and shows them in a list where each offer can be saved, deleted or opened in a
 * sub-screen for items, add-ons, a custom title or an additional description. Loading runs as a
 * chain, from onCreate to onItemsLoaded to onAddOnsLoaded to onServicesLoaded, so items and addOns
 * are set before any adapter is built. Sub-screens get the offer and its list position and hand
 * back an updated offer, which replaces the one at that position. New blank offers are added from
 * the menu until the category's maxOffers is reached.
 */
package com.dorvetia.dorvetia2.business.views.services.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.services.additionaldescription.BusinessAdditionalDescriptionActivity
import com.dorvetia.dorvetia2.business.views.services.addons.BusinessAddOnsActivity
import com.dorvetia.dorvetia2.business.views.services.customtitle.BusinessCustomTitleActivity
import com.dorvetia.dorvetia2.business.views.services.items.BusinessAddServicesItemsActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_business_add_service.*

class BusinessAddServiceActivity : BaseActivity(), AddServiceView,
    AddServiceOptionsView {

    val presenter = AddServicePresenter(this)
    private var category: ParseObject? = null
    private var addMenuItem: MenuItem? = null
    // Stays null until an offer is added or offers are loaded; both the adapter and the add-menu
    // check read it.
    private var offers: ArrayList<ParseObject>? = null
    private var items: ArrayList<ParseObject>? = null
    private var addOns: ArrayList<ParseObject>? = null

    // Appends a new offer for the current category and its company, then rebuilds the list
    private fun addOffer() {
        val offer = ParseObject("Offer")

        // category is set in onCreate from the CATEGORY extra, and a missing one throws here.
        offer.put("ServiceCategoryObj", category!!)
        val company = ParseUser.getCurrentUser().getParseObject("companyObj")
        // Throws if the current user has no companyObj.
        offer.put("companyObj", company!!)

        if (offers == null) {
            offers = ArrayList()
        }

        offers!!.add(offer)
        // A new layout manager and adapter are created on each change rather than notifying the
        // existing adapter.
        recyclerViewAddService.layoutManager = StickyHeaderGridLayoutManager(1)
        recyclerViewAddService.adapter = AddServicesAdapter(this, offers!!, this, items,addOns)

        updateAddMenuVisibility()
    }

    private fun setupCancelClick() {
        btnBusinessCutlery.setOnClickListener {
            // On confirm, leaves the screen through onBackPressed without saving any edits.
            DorvetiaUtils.showConfirmDialog(this,getString(R.string.are_you_sure),getString(R.string.changes_will_not_be_saved),getString(R.string.yes_close),getString(R.string.stay_here), object :DialogCallback{
                override fun onConfirm() {
                    onBackPressed()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_add_service)

        setSupportActionBar(toolbarBusiness)
        title = ""
        category = intent.getParcelableExtra("CATEGORY")
        showProgressDialog()
        // Starts the load chain; the progress dialog stays up until onServicesLoaded or onError
        // dismisses it.
        presenter.loadItems(true)

        setupCancelClick()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add_service, menu)
        // Kept so that updateAddMenuVisibility can hide or show the add action later.
        addMenuItem = menu!!.findItem(R.id.action_add)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item != null && item.itemId == R.id.action_add) {
            addOffer()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onServiceAdded(parseObject: ParseObject) {
        dismissProgressDialog()
        val msg = getString(R.string.service_added_successfully)
        DorvetiaUtils.showMessage(msg, this)
        finish()
    }

    // The POS extra lets onActivityResult put the returned offer back at the same list index.
    override fun openServiceItems(
        pos: Int,
        offer: ParseObject
    ) {
        startActivityForResult(
            Intent(this, BusinessAddServicesItemsActivity::class.java).apply {
                putExtra(
                    "OFFER",
                    offer
                )
                putExtra("POS", pos)
            },
            AppConfig.REQUEST_CODE_ITEMS
        )
    }

    override fun openAddOns(
        pos: Int,
        offer: ParseObject
    ) {
        startActivityForResult(
            Intent(this, BusinessAddOnsActivity::class.java).apply {
                putExtra(
                    "POS",
                    pos
                )
                putExtra("OFFER", offer)
            },
            AppConfig.REQUEST_CODE_ADD_ONS
        )
    }

    override fun openCustomTitle(
        pos: Int,
        offer: ParseObject
    ) {
        startActivityForResult(
            Intent(this, BusinessCustomTitleActivity::class.java).apply {
                putExtra(
                    "POS",
                    pos
                )
                putExtra("OFFER", offer)
            },
            AppConfig.REQUEST_CODE_CUSTOM_TITLE
        )
    }

    override fun onItemsLoaded(itemsList: java.util.ArrayList<ParseObject>) {
        this.items = itemsList
        // Add-ons are fetched only after items arrive, and onAddOnsLoaded then loads the offers.
        presenter.loadAddOns()

    }

    override fun onAddOnsLoaded(addOnsList: ArrayList<ParseObject>) {
        this.addOns=addOnsList
        // Offers load last, so the adapter built in onServicesLoaded already has items and addOns.
        presenter.loadServices(category!!)
    }

    override fun openAdditionalDescription(
        pos: Int,
        offer: ParseObject
    ) {
        startActivityForResult(
            Intent(this, BusinessAdditionalDescriptionActivity::class.java).apply {
                putExtra("POS", pos)
                putExtra("OFFER", offer)
            },
            AppConfig.REQUEST_CODE_ADDITIONAL_DESCRIPTION
        )
    }


    override fun onSaveRequested(parseObject: ParseObject) {
        // Nothing is saved unless the dialog is confirmed; success arrives in onServiceAdded,
        // which closes the screen.
        DorvetiaUtils.showConfirmDialog(this,getString(R.string.are_you_sure),"",getString(R.string.yes_im_sure),getString(R.string.cancel), object :DialogCallback{
            override fun onConfirm() {
                showProgressDialog()
                presenter.saveService(parseObject)
            }

        })
    }

    override fun onDeleteRequested(parseObject: ParseObject) {
        // As with saving, deletion waits for confirmation, and the screen closes in
        // onServiceDeleted.
        DorvetiaUtils.showConfirmDialog(this,getString(R.string.are_you_sure),"",getString(R.string.delete),getString(R.string.cancel), object :DialogCallback{
            override fun onConfirm() {
                showProgressDialog()
                presenter.deleteService(parseObject)
            }

        })
    }

    override fun onServiceDeleted(parseObject: ParseObject) {
        dismissProgressDialog()
        val msg = getString(R.string.service_deleted_successfully)
        DorvetiaUtils.showMessage(msg, this)
        finish()
    }


    override fun onServicesLoaded(servicesList: ArrayList<ParseObject>) {
        // The loaded list replaces any offers held so far, including blank ones added from the
        // menu.
        this.offers = servicesList
        dismissProgressDialog()
        recyclerViewAddService.layoutManager = StickyHeaderGridLayoutManager(1)
        recyclerViewAddService.adapter = AddServicesAdapter(this, servicesList, this, items,addOns)

        updateAddMenuVisibility()
    }

    override fun onError(msg: String) {
        dismissProgressDialog()
        // An error leaves the screen open and shows the message.
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.REQUEST_CODE_ITEMS && resultCode == Activity.RESULT_OK) {
            // Replaces the offer at the returned POS (0 if absent) with the edited one; for POS 2
            // in a list of three offers, offers[2] is swapped and the list is redrawn.
            offers?.set(data!!.getIntExtra("POS", 0), data.getParcelableExtra<ParseObject>(
                "OFFER"
            ))
            recyclerViewAddService.layoutManager = StickyHeaderGridLayoutManager(1)
            recyclerViewAddService.adapter = AddServicesAdapter(this, offers!!, this, items,addOns)

        }else if (requestCode == AppConfig.REQUEST_CODE_ADDITIONAL_DESCRIPTION && resultCode == Activity.RESULT_OK) {
            // Same replacement, for an edited additional description.
            offers?.set(data!!.getIntExtra("POS", 0), data.getParcelableExtra<ParseObject>(
                "OFFER"
            ))
            recyclerViewAddService.layoutManager = StickyHeaderGridLayoutManager(1)
            recyclerViewAddService.adapter = AddServicesAdapter(this, offers!!, this, items,addOns)

        } else if (requestCode == AppConfig.REQUEST_CODE_CUSTOM_TITLE && resultCode == Activity.RESULT_OK) {
            // Same replacement, for an edited custom title.
            offers?.set(data!!.getIntExtra("POS", 0), data.getParcelableExtra<ParseObject>(
                "OFFER"
            ))
            recyclerViewAddService.layoutManager = StickyHeaderGridLayoutManager(1)
            recyclerViewAddService.adapter = AddServicesAdapter(this, offers!!, this, items,addOns)

        }else if (requestCode == AppConfig.REQUEST_CODE_ADD_ONS && resultCode == Activity.RESULT_OK) {
            // Add-ons are reloaded instead of patching one offer; when onAddOnsLoaded arrives it
            // calls loadServices again, so offers is replaced with the loaded list and the dialog
            // is dismissed in onServicesLoaded.
            showProgressDialog()
            presenter.loadAddOns()

        }
    }

    // Hides the add action once the category's maximum number of offers is reached
    fun updateAddMenuVisibility() {
        // Does nothing until onCreateOptionsMenu has stored the menu item.
        if (addMenuItem != null) {
            // With no offers yet, the action stays visible.
            addMenuItem!!.isVisible = if (offers != null) {
                val max: Int = category!!.getInt("maxOffers")
                // Visible only while the count is below the maximum: with maxOffers 3, two offers
                // show the action and three hide it.
                max > offers!!.size
            } else {
                true
            }
        }
    }

}
