/*
 * Lets the user choose a sort order and sets of category and item strings, then returns them to
 * the caller as an activity result. The starting choices arrive as intent extras under the
 * companion keys. The presenter reports categories and items through the FilterView callbacks, and
 * each callback appends to the backing lists and rebuilds the whole sticky-header list. The
 * adapter reports edits through onFiltersSelected, which replaces the held state. Apply then
 * writes that state into the result intent under the same keys it was read with.
 */
package com.dorvetia.dorvetia2.views.dashboard.filter

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.TopSnappedStickyLayoutManager
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject
import java.util.Locale

class FilterActivity : BaseActivity(), FilterView, FilterListener {

    private var items: ArrayList<ParseObject> = ArrayList()
    private var categories: ArrayList<ParseObject> = ArrayList()

    private val presenter = FilterPresenter(this)

    /**
     * Defaults to popularity until onCreate copies the caller's value, and Clear All restores this
     * same string.
     */
    var sortType = "popularity"
    var selectedCategories: ArrayList<String> = ArrayList()
        private set
    var selectedItems: ArrayList<String> = ArrayList()
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = ""

        // The caller is expected to pass all three extras, because these properties are non-null
        // types and a missing extra fails right at its assignment.
        sortType = intent.getStringExtra(INTENT_KEY_SORT)
        selectedCategories = intent.getStringArrayListExtra(INTENT_KEY_CATEGORIES)
        selectedItems = intent.getStringArrayListExtra(INTENT_KEY_ITEM)

        // The progress dialog stays up until the categories arrive or an error is reported.
        showProgressDialog()
        presenter.loadCategories()
    }


    /**
     * Items are appended rather than replaced, so a repeated delivery would add them again; the
     * list is rebuilt before the presenter is asked for menu data.
     */
    override fun onItemsLoaded(itemsList: List<ParseObject>) {
        items.addAll(itemsList)
        setupList()
        presenter.loadMenuData()
    }

    /**
     * Categories end the loading: the list is rebuilt with them and the progress dialog is closed.
     */
    override fun onCategoriesLoaded(categoryList: List<ParseObject>) {
        categories.addAll(categoryList)
        setupList()
        dismissProgressDialog()
    }

    override fun onError(msg: String) {
        dismissProgressDialog()
    }

    /**
     * Builds a fresh adapter from the current lists and selections on each call, dropping any
     * earlier adapter and its state. Setting the button listeners again replaces the previous ones
     * instead of stacking more.
     */
    private fun setupList() {
        // Six fixed labels, resolved from string resources on every rebuild so they follow the
        // current locale.
        val sortOptions = arrayListOf(
                getString(R.string.popularity),
                getString(R.string.rating),
                getString(R.string.tracking),
                getString(R.string.discount),
                getString(R.string.low_to_high),
                getString(R.string.high_to_low))


        val adapter = FilterAdapter(categories,
                items,
                sortOptions,
                sortType,
                selectedCategories,
                selectedItems,
                this)

        val lm: StickyLayoutManager = TopSnappedStickyLayoutManager(this, adapter)
        // Headers are kept flat, with no elevation, while they stick to the top.
        lm.elevateHeaders(false)

        findViewById<RecyclerView>(R.id.recyclerViewFilter).apply {
            layoutManager = lm
            this.adapter = adapter
        }

        findViewById<DorvetiaTextView>(R.id.btnApply).setOnClickListener {
            // The result carries the state last written by onFiltersSelected or Clear All, under
            // the same keys the caller used for the request.
            val intent = Intent()
            intent.putExtra(INTENT_KEY_SORT, sortType)
            intent.putExtra(INTENT_KEY_CATEGORIES, selectedCategories)
            intent.putExtra(INTENT_KEY_ITEM, selectedItems)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Clear All resets the filters in place and rebuilds the list, so the sort rows show the
        // reset sort. Nothing goes back to the caller until Apply is pressed.
        findViewById<DorvetiaTextView>(R.id.btnClearAll).setOnClickListener {
            sortType = "popularity"
            selectedCategories.clear()
            selectedItems.clear()
            setupList()
        }

    }


    /**
     * Stores the adapter's lists by reference instead of copying them, so a later Clear All
     * empties those same list objects.
     */
    override fun onFiltersSelected(sortType: String,
                                   selectedCategory: ArrayList<String>,
                                   selectedItems: ArrayList<String>) {
        this.sortType = sortType
        this.selectedCategories = selectedCategory
        this.selectedItems = selectedItems
    }


    override fun showDescription(parseObject: ParseObject) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_order_details)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT)

        // Any language other than English falls back to the Arabic title and details.
        if (AppConfig.getLanguage() == Locale.ENGLISH.language) {
            dialog.findViewById<DorvetiaTextView>(R.id.textViewType).text = parseObject.getString("titleEn")
        } else {
            dialog.findViewById<DorvetiaTextView>(R.id.textViewType).text = parseObject.getString("titleAr")
        }

        if (AppConfig.getLanguage() == Locale.ENGLISH.language) {
            dialog.findViewById<DorvetiaTextView>(R.id.textViewDescription).text = parseObject.getString("detailsEn")
        } else {
            dialog.findViewById<DorvetiaTextView>(R.id.textViewDescription).text = parseObject.getString("detailsAr")
        }

        // The Done button only dismisses the dialog, and nothing is returned from it.
        dialog.findViewById<DorvetiaButton>(R.id.btnDone).setOnClickListener(DismissDialogListener(dialog))
        dialog.show()
    }

    private class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }

    /**
     * These keys serve both the incoming request extras and the returned result extras.
     */
    companion object {
        const val INTENT_KEY_CATEGORIES = "CATEGORIES"
        const val INTENT_KEY_ITEM = "ITEMS"
        const val INTENT_KEY_SORT = "SORT"
    }
}
