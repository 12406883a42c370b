/*
 * Shows a fixed list of three sizes, each a pair of the key handed to the listener and the string
 * resource shown. The adapter keeps no selection of its own; each tap only reports the key of its
 * row.
 */
package com.dorvetia.dorvetia2.views.selectboatsize

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R

/**
 * The boat sizes, by length; a tap hands the size ("small", "medium" or "large") over.
 */
class BoatSizeAdapter(private val listener: BoatSizeListener) : RecyclerView.Adapter<BoatSizeAdapter.ViewHolder>() {

    interface BoatSizeListener {
        fun onSizeSelected(size: String)
    }

    /**
     * The list order is the row order; the first value of each pair is what onSizeSelected
     * receives.
     */
    private val sizes = listOf("small" to R.string.boat_size_small, "medium" to R.string.boat_size_medium,
        "large" to R.string.boat_size_large)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkedTextView: CheckedTextView = itemView.findViewById(R.id.checkedTextViewRow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_check, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = sizes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (size, label) = sizes[position]
        holder.checkedTextView.setText(label)
        // The listener is set again on every bind, so a recycled row reports the size of its
        // current position.
        holder.checkedTextView.setOnClickListener { listener.onSizeSelected(size) }
    }
}
