/*
 * Logs a failed dynamic-link lookup as a warning; the splash screen registers it for
 * `getDynamicLink`.
 */
package com.dorvetia.dorvetia2.views.splash

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.w("TAG", "getDynamicLink:onFailure", exception)
    }
}
