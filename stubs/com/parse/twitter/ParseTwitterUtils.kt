// Stand-in for com.parse.twitter.ParseTwitterUtils (Parse community Twitter module, not on Maven
// Central; Twitter sign-in needs a Twitter consumer key and Twitter's OAuth service). No login can
// complete here: the callback gets no user and a ParseException saying so, and the caller stays
// on its "not logged in" path.
package com.parse.twitter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.parse.LogInCallback
import com.parse.ParseException

object ParseTwitterUtils {

    @JvmStatic
    fun logIn(context: Context, callback: LogInCallback?) {
        Handler(Looper.getMainLooper()).post {
            callback?.done(null, ParseException(ParseException.UNSUPPORTED_SERVICE,
                "Twitter login is not available in this build"))
        }
    }
}
