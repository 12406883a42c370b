/*
 * Checks the notifications list and the push service against the backend. One test sends pushes
 * through `sendPush`, waits until the Notification rows exist, and reads the list, including
 * pull-to-refresh and a refresh that fails after the session has been ended on the server. The
 * other feeds pushes into the messaging service and checks the notification that is posted, what a
 * tap on it opens, and how a new token is stored.
 */
package com.dorvetia.dorvetia2.views.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.services.MyFirebaseMessagingService
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

class NotificationsTest : AppTest() {

    /**
     * Polls until exactly `count` Notification rows point at the user, so the screen is read only
     * after the sends have landed.
     */
    private fun sent(user: ParseUser, count: Int) = idleUntil {
        ParseQuery.getQuery<ParseObject>("Notification").whereEqualTo("userObj", user).count() == count
    }

    private fun rows(list: RecyclerView): List<String> {
        // Measuring and laying out by hand makes the list create its rows. Only rows that fit the
        // 1000 by 2000 area are read.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewMessage).text.toString() }
    }

    @Test
    fun userReadsTheMessagesSentToThemAndPullsToRefresh() {
        // A message for another user is sent first, so the list is shown to hold only the current
        // user's messages.
        val other = Backend.user()
        DorvetiaUtils.sendPush(other, "Not for you", null)
        sent(other, 1)
        val user = Backend.user()
        // Sent with an Arabic text as well, yet the list shows the English one.
        DorvetiaUtils.sendPush(user, "Your car is ready", "سيارتك جاهزة")
        sent(user, 1)

        val screen = start(NotificationsActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewNotifications)
        idleUntil { list.adapter != null }
        assertEquals(listOf("Your car is ready"), rows(list))

        DorvetiaUtils.sendPush(user, "The driver is on the way", null)
        sent(user, 2)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.isRefreshing = true
        // The refresh listener is private, and setting `isRefreshing` does not call it, so
        // reflection fetches it to start a refresh as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { !swipe.isRefreshing }
        // After the refresh the newer message comes first.
        assertEquals(listOf("The driver is on the way", "Your car is ready"), rows(list))

        // A refresh that fails (the session was ended on the server) stops the spinner and says why.
        (URL("http://127.0.0.1:1337/parse/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("X-Parse-Application-Id", "dorvetia")
            setRequestProperty("X-Parse-Client-Key", "dorvetia-client")
            setRequestProperty("X-Parse-Session-Token", user.sessionToken)
            assertEquals(200, responseCode)
        }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { !swipe.isRefreshing }
        // The failing refresh stops the spinner, and the server's error message is what the toast
        // shows.
        assertEquals("Invalid session token", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushIsShownAndATapOpensTheApp() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Each call gets its own push_id and the same time, runs the main looper so the
        // notification is posted, and returns the most recent one.
        fun receive(data: JSONObject): Notification {
            service.onMessageReceived(RemoteMessage.Builder("dorvetia@fcm.example").addData("push_id", "p" + System.nanoTime())
                .addData("time", "2024-01-01T00:00:00Z").addData("data", data.toString()).build())
            ShadowLooper.idleMainLooper()
            return shadowOf(manager).allNotifications.last()
        }

        // What the backend's sendPush hands to the push service for this user.
        val user = Backend.user()
        DorvetiaUtils.sendPush(user, "Your car is ready", null)
        // Waits until the backend has recorded a push whose data names this user, then the last
        // such push is fed to the service.
        idleUntil { Backend.pushes().any { it.getJSONObject("data").optString("userId") == user.objectId } }
        val push = Backend.pushes().last { it.getJSONObject("data").optString("userId") == user.objectId }
        val shown = receive(push.getJSONObject("data"))
        assertEquals("Your car is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification starts the splash screen.
        shown.contentIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        // A support chat reply carries no alert.
        val reply = receive(JSONObject().put("author", "Support").put("message", "hi"))
        // With no alert, the shown text is built from the author and message fields.
        assertEquals("Support replied: hi", reply.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        reply.contentIntent.send()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        service.onNewToken("token-1")
        // A new token is written to the current installation's deviceToken.
        assertEquals("token-1", ParseInstallation.getCurrentInstallation().deviceToken)
    }
}
