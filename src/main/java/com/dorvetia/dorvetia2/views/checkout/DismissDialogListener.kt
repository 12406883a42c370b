/*
 * Dismisses whichever Dialog the shared reference holds when clicked, so the dialog can be set
 * after the listener exists.
 */
package com.dorvetia.dorvetia2.views.checkout

import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

internal class DismissDialogListener(private val holder: Ref.ObjectRef<*>): View.OnClickListener {
    override fun onClick(v: View?) {
        (holder.element as Dialog).dismiss()
    }
}
