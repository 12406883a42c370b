package com.dorvetia.dorvetia2.dialogs.contact

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorvetia.dorvetia2.R

/**
 * Dorvetia's call center: its e-mail and phone number, each a row that opens the mail app or the
 * dialer. A missing value has no row. Both are kept in the arguments.
 */
class ContactDialogs : DialogFragment() {

    companion object {
        fun newInstance(email: String?, phone: String?): ContactDialogs {
            val dialog = ContactDialogs()
            dialog.arguments = Bundle().apply {
                putString("EMAIL", email)
                putString("PHONE", phone)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val intents = listOfNotNull(
            requireArguments().getString("EMAIL")?.let { it to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")) },
            requireArguments().getString("PHONE")?.let { it to Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")) }
        )
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.business_contact_dorvetia)
            .setItems(intents.map { it.first }.toTypedArray()) { _, which -> startActivity(intents[which].second) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
