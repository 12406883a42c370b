// Stand-in for com.parse.facebook.ParseFacebookUtils (Parse community Facebook module, not on
// Maven Central; Facebook sign-in needs the Facebook app/SDK and a Facebook app id). No login can
// complete here: the callback gets no user and a ParseException saying so, and the caller stays
// on its "not logged in" path.
package com.parse.facebook

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.parse.LogInCallback
import com.parse.ParseException

object ParseFacebookUtils {

    @JvmStatic
    fun logInWithReadPermissionsInBackground(
        activity: Activity,
        permissions: Collection<String>?,
        callback: LogInCallback?
    ) {
        Handler(Looper.getMainLooper()).post {
            callback?.done(null, ParseException(ParseException.UNSUPPORTED_SERVICE,
                "Facebook login is not available in this build"))
        }
    }

    /** No Facebook login activity is ever started, so there is no result to take. */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
