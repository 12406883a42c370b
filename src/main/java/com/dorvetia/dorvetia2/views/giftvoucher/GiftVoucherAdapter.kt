/*
 * Lists gift voucher amounts as cells, each a formatted price. A tap sets selectedPosition and
 * redraws the old and new cells. Only the selected cell gets the primary background and white
 * text. getSelectedAmount reads the chosen amount back for the screen.
 */
package com.dorvetia.dorvetia2.views.giftvoucher

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView

/**
 * The voucher amounts to choose from, one cell each; a tap selects one amount.
 */
class GiftVoucherAdapter(private val options: List<Double>) : RecyclerView.Adapter<GiftVoucherAdapter.ViewHolder>() {

    /**
     * The index into options of the one selected cell; NO_POSITION means nothing is chosen yet.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewAmount: DorvetiaTextView = itemView.findViewById(R.id.textViewGiftVoucherAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_gift_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        // Colours are set in both branches, so a recycled cell never keeps an old selection look.
        val selected = position == selectedPosition
        holder.textViewAmount.text = DorvetiaUtils.formatPrice(options[position], context)
        holder.textViewAmount.setBackgroundColor(ContextCompat.getColor(context, if (selected) R.color.colorPrimary else R.color.lightGrey))
        holder.textViewAmount.setTextColor(if (selected) Color.WHITE else Color.BLACK)
        holder.itemView.setOnClickListener {
            val previous = selectedPosition
            // The holder's current adapterPosition is read at tap time rather than the bound
            // position, which may have shifted since binding.
            selectedPosition = holder.adapterPosition
            // Redrawing the previous cell clears its highlight, and redrawing the new one applies
            // it. Tapping the selected cell again leaves it selected.
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)
        }
    }

    // 0.0 while no amount is selected.
    fun getSelectedAmount(): Double = if (selectedPosition == RecyclerView.NO_POSITION) 0.0 else options[selectedPosition]
}
