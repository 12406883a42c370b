package com.dorvetia.dorvetia2.utils

import android.content.Context
import java.util.Date

/**
 * The vehicle and subscription screens' names for DorvetiaUtils helpers.
 */
object CommonUtils {

    fun showToast(msg: String, context: Context) = DorvetiaUtils.showToast(msg, context)

    val currentDate: Date get() = DorvetiaUtils.getCurrentDate()
}
