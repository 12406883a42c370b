/*
 * Shows the categories in the order given and checks the one matching selected. Taps are only
 * reported to the listener; the adapter never changes selected itself.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectcategory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * One row per service category; the current choice is checked. A tap hands the category over.
 */
class CategoryAdapter(
    private val categoryList: List<ParseObject>,
    private val listener: CategorySelectionListener,
    private val selected: ParseObject?
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkedTextView: CheckedTextView = itemView.findViewById(R.id.checkedTextViewRow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_check, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = categoryList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categoryList[position]
        // The title is titleEn for English and titleAr otherwise, and the language is read again
        // on each bind.
        holder.checkedTextView.text = category.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        // Matched by objectId, so a separately fetched copy of the selected category is still
        // checked; when selected is null, no row is.
        holder.checkedTextView.isChecked = category.objectId == selected?.objectId
        holder.checkedTextView.setOnClickListener { listener.onCategorySelected(category) }
    }
}
