/*
 * Shows the list that AddressPresenter loads, one row per ParseObject in the given order. Row taps
 * reach onAddressSelected only in selection mode. Delete asks for confirmation, sets isDeleted on
 * the object in place and passes it to onAddressUpdated. Saving and reloading are left to the
 * listener. The adapter never removes a row from its own list.
 */
package com.dorvetia.dorvetia2.views.address.savedaddresses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per saved address: its name and the address line. A tap picks the address when the list
 * is opened to pick one (isSelectionMode); the delete icon flags it deleted after a confirmation.
 */
class SavedAddressAdapter(
    private val addresses: ArrayList<ParseObject>,
    private val isSelectionMode: Boolean,
    private val listener: AddressActionListener
) : RecyclerView.Adapter<SavedAddressAdapter.ViewHolder>() {

    /**
     * Looks up the three views once per holder, so binding only sets text and listeners.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName: DorvetiaTextView = itemView.findViewById(R.id.textViewSavedAddressName)
        val textViewAddress: DorvetiaTextView = itemView.findViewById(R.id.textViewSavedAddress)
        val imageViewDelete: AppCompatImageView = itemView.findViewById(R.id.imageViewSavedAddressDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_saved_address, parent, false))
    }

    override fun getItemCount(): Int = addresses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val address = addresses[position]
        holder.textViewName.text = address.getString("addressName")
        // The address line is built for the app language current at bind time; rows change
        // language only when they are bound again.
        holder.textViewAddress.text = DorvetiaUtils.formatAddress(address, AppConfig.getLanguage())
        // The listener is set in both modes; outside selection mode a tap does nothing.
        holder.itemView.setOnClickListener {
            if (isSelectionMode) listener.onAddressSelected(address)
        }
        holder.imageViewDelete.setOnClickListener {
            DorvetiaUtils.showConfirmDialog(context, context.getString(R.string.delete), context.getString(R.string.are_you_sure),
                context.getString(R.string.delete), context.getString(R.string.cancel), object : DialogCallback {
                    override fun onConfirm() {
                        // This changes only the in-memory object; nothing reaches the server until
                        // the listener saves it.
                        address.put("isDeleted", true)
                        listener.onAddressUpdated(address)
                    }
                })
        }
    }
}
