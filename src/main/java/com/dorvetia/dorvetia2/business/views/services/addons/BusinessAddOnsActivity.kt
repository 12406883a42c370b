/*
 * Lists add-ons for one offer and lets the user link or unlink each one to that offer, open an
 * editor for new or existing add-ons, and delete them. It serves as both view and listener for
 * AddOnsPresenter. showAddOns and showError take results from the presenter, while
 * openAddOnEditor, confirmDeleteAddOn and toggleOfferLink take taps from AddOnsAdapter rows. The
 * offer comes from the "OFFER" extra. It goes back to the caller with the caller's "POS" whenever
 * the screen is left by the back key or the home arrow. Loads and deletes show the progress dialog
 * first, and showAddOns or showError dismisses it.
 */
package com.dorvetia.dorvetia2.business.views.services.addons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.services.addons.add.BusinessAddAdOnsActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import java.util.HashMap

class BusinessAddOnsActivity : BaseActivity(), AddOnsView, AddOnsListener {

    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Created with this activity as its view, so presenter results arrive through the AddOnsView
     * methods.
     */
    val presenter: AddOnsPresenter = AddOnsPresenter(this)
    /**
     * Read once from the "OFFER" extra; showAddOns passes it to the adapter with !!, so this
     * screen expects that extra.
     */
    private var offer: ParseObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_add_ons)
        setSupportActionBar(this.findCachedView(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""
        offer = intent.getParcelableExtra("OFFER")
        setupRecyclerView()

        // showAddOns or showError dismisses this dialog when the load finishes.
        showProgressDialog()
        presenter.loadAddOns()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful editor result reloads the list; a cancelled editor leaves the list as
        // it was.
        if(requestCode == AppConfig.addOnRequestCode() && resultCode == Activity.RESULT_OK) {
            showProgressDialog()
            presenter.loadAddOns()
        }
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity. The caller therefore
        // always gets RESULT_OK with the offer, whether or not any link changed.
        val intent = Intent()
        intent.putExtra("OFFER", offer)
        intent.putExtra("POS", this.intent.getIntExtra("POS", 0))
        this.setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_business_services, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            android.R.id.home -> {
                // The home arrow goes through onBackPressed so the offer is returned the same way
                // as with the back key.
                onBackPressed()
            }
            R.id.action_add_service -> {
                // No "ADD_ON" extra is sent, so the editor opens empty and creates a new add-on.
                startActivityForResult(Intent(this, BusinessAddAdOnsActivity::class.java), AppConfig.addOnRequestCode())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun openAddOnEditor(addOn: ParseObject) {
        val intent = Intent(this, BusinessAddAdOnsActivity::class.java)
        intent.putExtra("ADD_ON", addOn)
        startActivityForResult(intent, AppConfig.addOnRequestCode())
    }

    override fun confirmDeleteAddOn(addOn: ParseObject) {
        DorvetiaUtils.showConfirmDialog(
                this,
                this.getString(R.string.are_you_sure),
                this.getString(R.string.the_selected_add_on_deleted_permanently),
                this.getString(R.string.yes_im_sure),
                this.getString(R.string.cancel),
                object : DialogCallback {
                    override fun onConfirm() {
                        // The dialog stays up until the presenter answers through showAddOns or
                        // showError.
                        showProgressDialog()
                        presenter.deleteAddOn(addOn)
                    }
                }
        )
    }

    /**
     * A new adapter is built on each load, so the list always shows the latest loaded contents.
     */
    override fun showAddOns(addOns: List<ParseObject>) {
        dismissProgressDialog()
        (this.findCachedView(R.id.recyclerViewAddOns) as RecyclerView).adapter = AddOnsAdapter(offer!!, addOns, this)
    }

    // Adds or removes this offer in the add-on's list of linked offers.
    override fun toggleOfferLink(addOn: ParseObject) {
        // "offerObjectId" holds the ids of offers linked to the add-on. For example, with
        // ["a","b"] and this offer "b", the list becomes ["a"]. With this offer "c" it becomes
        // ["a","b","c"]. With no list stored, a new list ["c"] is made.
        var offerIds: MutableList<String?>? = addOn.getList<String?>("offerObjectId")
        if(offerIds != null
                && offerIds.contains(offer?.objectId)) {
            offerIds.remove(offer?.objectId)
        } else if(offerIds != null) {
            offerIds.add(offer?.objectId)
        } else {
            offerIds = arrayListOf(offer?.objectId)
        }
        // The list is put back so the change is recorded on the object, even when it was edited in
        // place.
        addOn.put("offerObjectId", offerIds)
        // Saved through the presenter without a progress dialog; the adapter refreshes at once
        // from the local object and does not wait for the save to end.
        presenter.updateAddOn(addOn)
        (this.findCachedView(R.id.recyclerViewAddOns) as RecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * Closes any open progress dialog before showing the message as a toast.
     */
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    /**
     * Rows are stacked vertically.
     */
    private fun setupRecyclerView() {
        (this.findCachedView(R.id.recyclerViewAddOns) as RecyclerView).layoutManager = LinearLayoutManager(this)
    }

    // Looks up a view by id once and caches it for later calls.
    public fun findCachedView(viewId: Int): View? {
        // Null lookups are stored too and retried on the next call, because a null entry reads the
        // same as a missing one.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!!.get(viewId)
        if (view == null) {
            view = findViewById(viewId)
            viewCache!!.put(viewId, view);
        }
        return view
    }
}
