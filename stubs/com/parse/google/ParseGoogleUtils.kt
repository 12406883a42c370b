// Stand-in for com.parse.google.ParseGoogleUtils (Parse community Google module, not on Maven
// Central; Google sign-in needs Google Play services and an OAuth client id). No login can
// complete here: the callback gets no user and a ParseException saying so, and the caller stays
// on its "not logged in" path.
package com.parse.google

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.parse.LogInCallback
import com.parse.ParseException

object ParseGoogleUtils {

    @JvmStatic
    fun logIn(activity: Activity, callback: LogInCallback?) {
        Handler(Looper.getMainLooper()).post {
            callback?.done(null, ParseException(ParseException.UNSUPPORTED_SERVICE,
                "Google login is not available in this build"))
        }
    }

    /** No Google sign-in activity is ever started, so there is no result to take. */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
