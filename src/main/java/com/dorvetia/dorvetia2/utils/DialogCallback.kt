package com.dorvetia.dorvetia2.utils

/**
 * Button callbacks of the DorvetiaUtils dialogs: onConfirm on the positive button, onCancel on the
 * negative one. Both have an empty default, so a screen overrides only the one it needs.
 */
interface DialogCallback {
    fun onConfirm() {}

    fun onCancel() {}
}
