/*
 * Shows a list of notification objects loaded by the presenter, with results arriving through
 * showNotifications or showError. onCreate sets up the toolbar and list, shows a progress dialog
 * and starts the first load, and each pull-to-refresh starts another load. Both result methods
 * close the dialog and stop the refresh spinner.
 */
package com.dorvetia.dorvetia2.views.notifications

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : BaseActivity(), NotificationsView {
    // Built when the activity is constructed, with this activity passed in as the view.
    val presenter = NotificationsPresenter(this)

    private fun setupViews() {
        recyclerViewNotifications.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener {
            presenter.getNotifications()
        }
    }

    override fun showNotifications(notificationsList: List<ParseObject>) {
        dismissProgressDialog()
        with(swipeRefreshLayout) {
            isRefreshing = false
        }
        with(recyclerViewNotifications) {
            // Each result sets a new adapter, so the previous list is replaced rather than added
            // to.
            adapter = NotificationsAdapter(notificationsList)
        }
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        swipeRefreshLayout.isRefreshing = false
        DorvetiaUtils.showToast(msg, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        with(setSupportActionBar(toolbar)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        title = ""
        setupViews()
        showProgressDialog()
        presenter.getNotifications()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's up arrow, enabled in onCreate, acts like the back button.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
