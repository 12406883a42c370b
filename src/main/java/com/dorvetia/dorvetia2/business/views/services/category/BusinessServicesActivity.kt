/*
 * Shows a list of categories loaded by CategoryPresenter and opens the add-service screen for the
 * one tapped. onCreate shows a progress dialog and asks the presenter to load, and the presenter
 * answers through showCategories or showError, both of which dismiss the dialog. showCategories
 * builds a CategoryAdapter with this activity as its listener, so a tap comes back to
 * onCategoryClicked, which passes the chosen ParseObject on as the CATEGORY extra.
 */
package com.dorvetia.dorvetia2.business.views.services.category

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.services.add.BusinessAddServiceActivity
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_services.*

class BusinessServicesActivity : BaseActivity(), CategoryView, CategoryListener {

    // The presenter is built with this activity, which it calls back as the CategoryView.
    private val presenter: CategoryPresenter = CategoryPresenter(this)

    private fun setupRecyclerView() {
        recyclerViewCategory.layoutManager = LinearLayoutManager(this)
    }

    override fun onCategoryClicked(category: ParseObject?) {
        val intent = Intent(this, BusinessAddServiceActivity::class.java)
        intent.putExtra("CATEGORY", category)
        startActivity(intent)
    }

    override fun showCategories(categoryList: List<ParseObject>) {
        dismissProgressDialog()
        recyclerViewCategory.adapter = CategoryAdapter(categoryList, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_services)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        showProgressDialog()
        presenter.loadCategories()
        setupRecyclerView()
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
