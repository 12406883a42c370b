package com.dorvetia.dorvetia2.utils

/**
 * Button callbacks of the DorvetiaUtils dialogs. Screens override the names they like, so every
 * member has an empty default and the dialogs call all of them: onConfirm, onPositive and
 * onPositiveClick on the positive button; onCancel, onReject, onNegative and onNegativeClick on
 * the negative one.
 */
interface DialogCallback {
    fun onConfirm() {}
    fun onPositive() {}
    fun onPositiveClick() {}

    fun onCancel() {}
    fun onReject() {}
    fun onNegative() {}
    fun onNegativeClick() {}
}
