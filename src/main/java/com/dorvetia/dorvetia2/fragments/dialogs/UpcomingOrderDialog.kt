/*
 * Reminds the user of an order they have booked. newInstance puts the ParseObject into the
 * fragment's arguments as a parcelable. onCreateDialog reads it back, builds the message from
 * three parts, and wires the positive button to open the order screen.
 */
package com.dorvetia.dorvetia2.fragments.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.parse.ParseObject

/**
 * Reminds the user of an order near its service: the company, the day and the time. The order
 * can be opened from here. It is kept in the arguments, so the dialog survives recreation.
 */
class UpcomingOrderDialog : DialogFragment() {

    companion object {
        private const val ARG_ORDER = "ORDER"

        fun newInstance(order: ParseObject): UpcomingOrderDialog {
            val dialog = UpcomingOrderDialog()
            val arguments = Bundle()
            arguments.putParcelable(ARG_ORDER, order)
            dialog.arguments = arguments
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Expects the dialog to come from newInstance. Without the ORDER argument the !! throws.
        val order = requireArguments().getParcelable<ParseObject>(ARG_ORDER)!!
        val company = order.getParseObject("companyObj")
        // Uses "name" when the language is "en" and "nameAr" otherwise. A missing company or field
        // gives an empty string, so the message still formats.
        val companyName = company?.getString(if (AppConfig.getLanguage() == "en") "name" else "nameAr").orEmpty()
        // A missing dayDate leaves the day blank in the message.
        val day = order.getDate("dayDate")?.let { DorvetiaUtils.fullDateFormat().format(it) }.orEmpty()
        // Hour and minute are stored as separate ints. Parse's getInt gives 0 for a missing field,
        // so a missing time shows as midnight.
        val time = DorvetiaUtils.formatTime(order.getInt("serviceTime"), order.getInt("serviceTimeMin"))
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.upcoming_order_title)
                .setMessage(getString(R.string.upcoming_order_message, companyName, day, time))
                .setPositiveButton(R.string.upcoming_order_view) { _, _ ->
                    val intent = Intent(requireContext(), OrderDetailActivity::class.java)
                    // The order is handed on under the "DATA" extra. This is the same key this
                    // code uses to pass a store item to the item screen.
                    intent.putExtra("DATA", order)
                    startActivity(intent)
                }
                .setNegativeButton(R.string.close, null)
                .create()
    }
}
