package com.dorvetia.dorvetia2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Base of the app's tests: Robolectric as the host, the local Parse backend (stubs/parse-server,
 * started by the build) behind the app, and a signed-out start for every test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {

    @Before
    fun signedOutStart() {
        // Robolectric creates no content providers; the manifest's Picasso provider is the host's to start.
        Robolectric.buildContentProvider(PicassoProvider::class.java).create()
        ParseUser.logOut()
        // A new start holds no area, address or vehicle chosen in an earlier test.
        DorvetiaUtils.clearSessionData()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** The activity the given one started last (null when none). */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * The payment screen started by page, on the gateway stand-in's page, paid (approved first) or
     * not. The host has no browser engine, so this does the browser's part: it loads the page the
     * screen asked for, presses its button, and reports the page the gateway went to, as the
     * WebView would.
     */
    fun payOnPage(page: Intent, approve: Boolean): KnetActivity {
        val url = page.getStringExtra("URL")!!
        val knet = start(KnetActivity::class.java, page).get()
        val web = knet.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val first = URL(url).readText()
        assertFalse(first.contains("paymentfail") || first.contains("paymentsuccess"))
        val orderId = Uri.parse(url).getQueryParameter("orderId")
        if (approve) (URL(URL(url), "/pay/approve?orderId=$orderId").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            assertEquals(204, responseCode)
        }
        val submit = URL(URL(url), "/pay/submit?orderId=$orderId").openConnection() as HttpURLConnection
        submit.instanceFollowRedirects = false
        val next = URL(URL(url), submit.getHeaderField("Location")).toString()
        assertEquals(200, (URL(next).openConnection() as HttpURLConnection).responseCode)
        shadowOf(web).webViewClient.onPageFinished(web, next)
        return knet
    }
}

/** Runs the main looper (where Parse's ...InBackground callbacks arrive) until the condition holds. */
fun idleUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(50)
    }
}

/** Data on the local backend, made with the app's own SDK (blocking calls) or its REST API. */
object Backend {
    private val runDir = System.getenv("RUN_DIR") ?: "/tmp/dorvetia-backend"
    private const val SERVER = "http://127.0.0.1:1337/parse"

    fun email(tag: String) = "$tag${System.nanoTime()}@test.example"

    /** Signs up a new user with the given fields; it becomes the current user. */
    fun user(vararg fields: Pair<String, Any?>, password: String = "secret12"): ParseUser {
        val user = ParseUser()
        val email = email("user")
        user.username = email
        user.email = email
        user.setPassword(password)
        fields.forEach { (k, v) -> user.put(k, v ?: JSONObject.NULL) }
        try {
            user.signUp()
        } catch (e: ParseException) {
            // Parse sends the current user's token with a sign-up: a user that the last test's
            // screens brought back after it signed out has a revoked one.
            if (e.code != ParseException.INVALID_SESSION_TOKEN) throw e
            ParseUser.logOut()
            user.signUp()
        }
        return user
    }

    fun save(className: String, vararg fields: Pair<String, Any?>): ParseObject {
        val o = ParseObject(className)
        fields.forEach { (k, v) -> if (v != null) o.put(k, v) }
        o.save()
        return o
    }

    /** Lines the backend's mail and push adapters wrote since [from] (a count of lines seen before). */
    fun mails(): List<JSONObject> = lines("mails.jsonl")
    fun pushes(): List<JSONObject> = lines("pushes.jsonl")
    private fun lines(name: String): List<JSONObject> {
        val f = File(runDir, name)
        return if (f.exists()) f.readLines().filter { it.isNotBlank() }.map { JSONObject(it) } else emptyList()
    }

    /** Changes ParseConfig values with the master key (the backend's config.json holds the defaults). */
    fun config(vararg params: Pair<String, Any?>) {
        val body = JSONObject().put("params", JSONObject().apply { params.forEach { (k, v) -> put(k, v) } })
        val c = URL("$SERVER/config").openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.setRequestProperty("X-Parse-Application-Id", "dorvetia")
        c.setRequestProperty("X-Parse-Master-Key", "dorvetia-master")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        check(c.responseCode == 200) { "config update failed: ${c.responseCode}" }
    }
}
