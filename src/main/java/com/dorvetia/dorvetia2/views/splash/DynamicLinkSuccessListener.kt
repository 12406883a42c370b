/*
 * Handles the splash screen's dynamic-link lookup result by logging the link path; a null result
 * is skipped.
 */
package com.dorvetia.dorvetia2.views.splash

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

internal object DynamicLinkSuccessListener :
    OnSuccessListener<PendingDynamicLinkData> {
    override fun onSuccess(data: PendingDynamicLinkData?) {
        if (data != null) {
            val deeplink = data.link
            // `toString` on a null path logs "null".
            Log.e("LINK", deeplink?.path.toString())
        }
    }
}
