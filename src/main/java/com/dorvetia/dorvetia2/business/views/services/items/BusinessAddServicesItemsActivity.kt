/*
 * Shows the service items loaded by AddServicePresenter for an offer passed in as the OFFER extra,
 * and returns that offer to the caller. onCreate reads the offer, shows a progress dialog and asks
 * the presenter for items. showItems builds a ServiceItemsAdapter with the offer and this activity
 * as its listener, so item actions come back to saveItem. The back key, the home button and the
 * save button all set an OK result carrying OFFER and the incoming POS, and the add menu action
 * sets the same result and finishes.
 */
package com.dorvetia.dorvetia2.business.views.services.items

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.services.add.AddServicePresenter
import com.dorvetia.dorvetia2.business.views.services.add.AddServiceView
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_add_services_items.*

class BusinessAddServicesItemsActivity : BaseActivity(), AddServiceView,
        ServiceItemsAdapter.ItemActionListener {

    private var offer: ParseObject? = null
    private val presenter: AddServicePresenter = AddServicePresenter(this)

    private fun setupViews() {
        buttonSave.setOnClickListener {
            onBackPressed()
        }

        recyclerViewServiceItems.layoutManager = LinearLayoutManager(this)
    }

    override fun showItems(itemsList: ArrayList<ParseObject>) {
        dismissProgressDialog()
        // offer!! throws if the intent carried no OFFER extra, so this screen needs that extra
        // before items arrive.
        recyclerViewServiceItems.adapter = ServiceItemsAdapter(itemsList, offer!!, this)
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun saveItem(parseObject: ParseObject) {
        showProgressDialog()
        // Each item is saved on its own, and the dialog stays up until that save's callback runs;
        // a failed save is told.
        parseObject.saveInBackground {
            if (it == null) dismissProgressDialog() else showError(it.localizedMessage ?: "")
        }
    }

    // The result is set before super.onBackPressed finishes the activity, because a result set
    // after finishing no longer reaches the caller.
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("OFFER", offer)
        intent.putExtra("POS", getIntent().getIntExtra("POS", 0))
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_add_services_items)
        setSupportActionBar(toolbar)
        title = ""
        offer = intent.getParcelableExtra("OFFER")
        showProgressDialog()
        presenter.loadItems(true)
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item != null && item.itemId == R.id.action_add) {
            val intent = Intent()
            intent.putExtra("OFFER", offer)
            intent.putExtra("POS", getIntent().getIntExtra("POS", 0))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
