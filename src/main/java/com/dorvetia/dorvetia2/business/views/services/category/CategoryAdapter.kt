/*
 * Binds each service category to a row whose root view is itself a TextView. The row shows the
 * English title when the language is "en" and the Arabic title otherwise. A tap hands that row's
 * category to the listener.
 */
package com.dorvetia.dorvetia2.business.views.services.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

// The categories by title in the app language; a tap opens the category's offers.
class CategoryAdapter(
    private val categories: List<ParseObject>,
    private val listener: CategoryListener
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_title, parent, false))
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        (holder.itemView as TextView).text = category.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        // Captures this position's category, so a recycled row reports the category it now shows.
        holder.itemView.setOnClickListener { listener.onCategoryClicked(category) }
    }

    override fun getItemCount(): Int = categories.size

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
