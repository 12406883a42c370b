/*
 * Shows the category list so the user can pick one category, and returns the pick as an activity
 * result. A category passed in under the CATEGORY extra is handed to the adapter as the current
 * selection. When the presenter delivers the list, a fallback result may be set before the user
 * acts, so leaving without a pick can still return a category. Tapping a category or choosing the
 * show-all action replaces that result and finishes.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectcategory

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject

class SelectCategoryActivity : BaseActivity(), SelectCategoryView, CategorySelectionListener {

    private var layoutManager: LinearLayoutManager? = null
    private val presenter = SelectCategoryPresenter(this)
    private var selectedCategory: ParseObject? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_category)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_close)
        title = ""

        // Without this extra the field stays null, and a null here is one of the conditions for
        // the fallback result below.
        if (intent.hasExtra(INTENT_CATEGORY))
            selectedCategory =  intent?.getParcelableExtra<ParseObject>(INTENT_CATEGORY)

        // The spinner stays visible until categories arrive, and onError does not hide it.
        findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
        presenter.loadCategories()
        setupRecyclerView()
    }


    override fun onCategoriesLoaded(categoryList: List<ParseObject>) {
        try {
            findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter =
                    CategoryAdapter(categoryList, this, selectedCategory)

            // Looks for any category whose isDefault flag is true, stopping at the first match.
            var isDefaultAvailable = false
            for (category in categoryList) {
                if(category.getBoolean(FIELD_IS_DEFAULT)) {
                    isDefaultAvailable = true
                    break
                }
            }

            // Without a default or preselected category, the first one becomes the result
            if (!isDefaultAvailable && selectedCategory == null && categoryList.isNotEmpty()) {
                // setResult only stores the result and does not finish, so it applies if the user
                // backs out. Example: three categories, none marked default, nothing preselected:
                // categoryList[0] is returned on back.
                val intent = Intent()
                intent.putExtra(INTENT_CATEGORY, categoryList[0])
                setResult(Activity.RESULT_OK, intent)
            }

        } catch (e: Exception) {
            // Any exception while building the list is printed and otherwise ignored.
            e.printStackTrace()
        }
    }

    override fun onError(msg: String) {
        DorvetiaUtils.showMessage(msg, this)
    }

    fun clearSelection() {
        // An OK result with no CATEGORY extra is what the show-all action sends back.
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * A null category sets no new result, so finish returns whatever was set earlier: the fallback
     * from onCategoriesLoaded, or the default canceled result.
     */
    override fun onCategorySelected(category: ParseObject?) {
        category?.let {
            val intent = Intent()
            intent.putExtra(INTENT_CATEGORY, category)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewCategory).layoutManager = layoutManager
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_select_category, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up behaves like back, so any fallback result already set is delivered.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item?.itemId == R.id.action_show_all) {
            clearSelection()
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val INTENT_CATEGORY = "CATEGORY"
        const val FIELD_IS_DEFAULT = "isDefault"
    }
}
