/*
 * Covers the business dashboard an active owner lands on. It tests the company header, one row per
 * day with orders and capacity, app update prompting, and sending the user back to the splash. It
 * also tests the cards and menu that open other screens. Each test seeds the backend through
 * businessOwner, order and Backend.save, then follows launched intents with nextStarted and start
 * to check the next screen.
 */
package com.dorvetia.dorvetia2.business.views.dashboard

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.businessOwner
import com.dorvetia.dorvetia2.business.day
import com.dorvetia.dorvetia2.business.order
import com.dorvetia.dorvetia2.business.row
import com.dorvetia.dorvetia2.business.text
import com.dorvetia.dorvetia2.business.views.orderdetail.BusinessOrderDetailActivity
import com.dorvetia.dorvetia2.business.views.orders.BusinessOrdersActivity
import com.dorvetia.dorvetia2.business.views.profile.BusinessProfileActivity
import com.dorvetia.dorvetia2.business.views.share.BusinessShareActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.views.checkout.CheckoutPresenter
import com.dorvetia.dorvetia2.views.checkout.CheckoutView
import com.dorvetia.dorvetia2.views.company.reviews.ReviewsActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.android.play.core.install.model.AppUpdateType
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

class BusinessDashboardActivityTest : AppTest() {

    /**
     * Hands the dashboard to the tests only after the company name is filled in.
     */
    private fun dashboard(): BusinessDashboardActivity {
        val dash = start(BusinessDashboardActivity::class.java).get()
        idleUntil { text(dash, R.id.textViewCompanyName).isNotEmpty() }
        return dash
    }

    /**
     * Preferences the dashboard writes, such as the country and the per-version update flag.
     */
    private fun prefs() = AppPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun ownerSeesCompanyAndEachDaysOrdersAndCapacity() {
        // A rating of 4.5 appears in the header, and isSleeping is expected to show the inactive
        // label.
        val company = businessOwner("ratings" to 4.5, "totalRatings" to 2, "isSleeping" to true)
        order(company, day(1), 10)
        // The cancelled order is not counted, so tomorrow shows one order.
        order(company, day(1), 11, "status" to "canceled")
        // Tomorrow's capacity is 23 hours at 1 plus hour 9 at 3: 23 + 3 = 26.
        Backend.save("TimeSlot", "companyObj" to company.objectId, "dayDate" to day(1), "capacity" to List(24) { if (it == 9) 3 else 1 })
        val dash = dashboard()
        assertEquals("Wash Co", text(dash, R.id.textViewCompanyName))
        assertTrue(text(dash, R.id.textViewRating).contains("4.5"))
        // a sleeping company is not taking orders
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.textViewInActive).visibility)
        // Loading the company stores its country, kw, in preferences.
        assertEquals("kw", prefs().getString(AppConfig.PrefKeys.countryKey(), null))
        val days = dash.findViewById<RecyclerView>(R.id.recyclerViewAvailability)
        // The day totals arrive after the slots load, so the test waits on tomorrow's row.
        idleUntil { text(row(days, 1)!!, R.id.textViewDayCapacity) == "Capacity: 26" }
        assertEquals("Orders: 1", text(row(days, 1)!!, R.id.textViewDayOrders))
        // Today has no TimeSlot, so its capacity is 0.
        assertEquals("Capacity: 0", text(row(days, 0)!!, R.id.textViewDayCapacity))
    }

    @Test
    fun listedVersionGetsOneFlexiblePromptAndUnlistedForcesImmediateUpdate() {
        businessOwner()
        val dash = dashboard()
        // the backend lists this version (1.0); Play's update service is not on this host: the checks fail
        idleUntil { dash.getAppUpdateManager() != null }
        // A listed version gets FLEXIBLE, and the prompt is recorded under the version name 1.0 in
        // preferences.
        assertEquals(AppUpdateType.FLEXIBLE, dash.getUpdateMode())
        assertTrue(prefs().getBoolean("1.0", false))
        // Calling onVersionsLoaded directly with a list that lacks 1.0 switches the mode to
        // IMMEDIATE.
        dash.onVersionsLoaded(listOf("0.9"))
        assertEquals(AppUpdateType.IMMEDIATE, dash.getUpdateMode())

        // A fresh dashboard finds the 1.0 flag already set and, with the version still listed,
        // picks no mode (-1), so the flexible prompt comes only once.
        val again = dashboard()
        idleUntil { again.getAppUpdateManager() != null }
        assertEquals(-1, again.getUpdateMode())
    }

    @Test
    fun companyNoLongerActiveOrSignedOutStartsOverFromTheSplash() {
        // Saving the status pending on the backend means the loaded company is no longer active.
        val company = businessOwner()
        company.put("status", "pending")
        company.save()
        val dash = start(BusinessDashboardActivity::class.java).get()
        // The dashboard loads the pending status, stores it and finishes, handing over to the
        // splash.
        idleUntil { dash.isFinishing }
        assertEquals(SplashActivity::class.java.name, nextStarted(dash)!!.component?.className)
        // The stored status is now the backend's pending, replacing the active value that
        // businessOwner wrote.
        assertEquals("pending", prefs().getString(AppConfig.PrefKeys.companyStatusKey(), null))

        ParseUser.logOut()
        // With no signed-in user, the dashboard is already finishing when start returns, so no
        // wait is needed.
        val signedOut = start(BusinessDashboardActivity::class.java).get()
        assertTrue(signedOut.isFinishing)
        assertEquals(SplashActivity::class.java.name, nextStarted(signedOut)!!.component?.className)
    }

    @Test
    fun reviewOpensItsOrder() {
        val company = businessOwner()
        // A delivered order with clientRating 5 is what ReviewsActivity is expected to list.
        val reviewed = order(company, day(-3), 9, "clientRating" to 5, "status" to "delivered")
        val dash = dashboard()
        dash.findViewById<View>(R.id.cardReviews).performClick()
        val reviews = start(ReviewsActivity::class.java, nextStarted(dash)).get()
        val list = reviews.findViewById<RecyclerView>(R.id.recyclerViewReviews)
        idleUntil { row(list, 0) != null }
        row(list, 0)!!.performClick()
        val open = nextStarted(reviews)!!
        assertEquals(BusinessOrderDetailActivity::class.java.name, open.component?.className)
        // The review row opens the order detail with the reviewed order as its ORDER extra.
        assertEquals(reviewed.objectId, open.getParcelableExtra<ParseObject>("ORDER")!!.objectId)
    }

    @Test
    fun freeOrderIsPlacedForTheTypedPhone() {
        businessOwner()
        val dash = dashboard()
        // The free order card asks for a country code and a phone number in a dialog.
        dash.findViewById<View>(R.id.cardFreeOrder).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextCountryCode).setText("965")
        dialog.findViewById<EditText>(R.id.editTextPhoneNumber).setText("99112233")
        dialog.findViewById<View>(R.id.buttonSave).performClick()
        // Save opens the customer HomeActivity with IS_BUSINESS set, not a business screen.
        val home = nextStarted(dash)!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("IS_BUSINESS", false))

        // the customer flow's checkout places the cart with that customer's number
        val cart = ParseObject("Order")
        cart.put("companyObj", AppConfig.currentCompany()!!)
        cart.put("dayDate", day(2))
        cart.put("serviceTime", 10)
        var placed: ParseObject? = null
        // The presenter is driven directly, and the view only records the placed order.
        CheckoutPresenter(object : CheckoutView {
            override fun onOrderPlaced(order: ParseObject) { placed = order }
        }).placeOrder("cash", "cod", "", arrayListOf(cart), 10.0, null)
        // placeOrder completes asynchronously, so the test polls until onOrderPlaced has run.
        idleUntil { placed != null }
        // Country code 965 and phone 99112233 from the dialog join into +96599112233, which shows
        // the dialog's values carry through to checkout.
        assertEquals("+96599112233", placed!!.getString("mobileNumber"))
    }

    @Test
    fun sharingAPostSendsItsImageAndCaption() {
        businessOwner()
        // A nanoTime suffix makes the caption unique, so the shared text can be tied to this post.
        val post = Backend.save("ShareContent", "caption" to "Clean car ${System.nanoTime()}", "note" to "Post it today")
        val dash = dashboard()
        dash.findViewById<View>(R.id.cardShare).performClick()
        val share = start(BusinessShareActivity::class.java, nextStarted(dash)).get()
        // The share button becomes visible only after the post has loaded.
        idleUntil { share.findViewById<View>(R.id.buttonShare).visibility == View.VISIBLE }
        assertEquals("Post it today", text(share, R.id.textViewDetails))
        // the device's image store takes the captured image
        shadowOf(share.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), ByteArrayOutputStream())
        // Sharing writes the image to the registered MediaStore stream and launches an intent that
        // wraps the send intent in EXTRA_INTENT.
        share.findViewById<View>(R.id.buttonShare).performClick()
        idleUntil { shadowOf(share).peekNextStartedActivity() != null }
        // The wrapped send intent carries the caption as EXTRA_TEXT and the image as EXTRA_STREAM.
        val sent = nextStarted(share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(post.getString("caption"), sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(sent.hasExtra(Intent.EXTRA_STREAM))
        // The share is counted on the backend, and shareCount reaches 1 after the save.
        idleUntil { ParseQuery.getQuery<ParseObject>("ShareContent").get(post.objectId).getInt("shareCount") == 1 }
    }

    @Test
    fun dayRowListsThatDaysOrders() {
        val company = businessOwner()
        // Today's 23:00 order must not be counted in tomorrow's row.
        order(company, day(0), 23)
        order(company, day(1), 14, "mobileNumber" to "99887766")
        val dash = dashboard()
        val days = dash.findViewById<RecyclerView>(R.id.recyclerViewAvailability)
        idleUntil { text(row(days, 1)!!, R.id.textViewDayOrders) == "Orders: 1" }
        row(days, 1)!!.performClick()
        val open = nextStarted(dash)!!
        // A day row opens the orders list with START_DATE equal to END_DATE, which is a one-day
        // range.
        assertEquals(open.getStringExtra("START_DATE"), open.getStringExtra("END_DATE"))
        val orders = start(BusinessOrdersActivity::class.java, open).get()
        val list = orders.findViewById<RecyclerView>(R.id.recyclerViewOrders)
        idleUntil { list.adapter!!.itemCount == 1 }
        // The listed order shows its mobileNumber as the customer.
        assertEquals("99887766", text(row(list, 0)!!, R.id.textViewOrderCustomer))
    }

    @Test
    fun menuOpensEachBusinessScreen() {
        businessOwner()
        val dash = dashboard()
        // The home button opens the profile screen, which holds the menu entries.
        shadowOf(dash).clickMenuItem(android.R.id.home)
        val profile = start(BusinessProfileActivity::class.java, nextStarted(dash)).get()
        assertEquals("Wash Co", text(profile, R.id.textViewProfileCompanyName))
        // Maps each menu entry to the class it should start, relative to the business views
        // package.
        val screens = mapOf(
            R.id.textViewMenuCompanyDetails to "company.BusinessCompanyDetailsActivity",
            R.id.textViewMenuServices to "services.category.BusinessServicesActivity",
            R.id.textViewMenuCities to "cities.BusinessCitiesActivity",
            R.id.textViewMenuBankAccount to "bankaccount.BusinessBankAccountActivity",
            R.id.textViewMenuSalesReport to "salesreport.BusinessSalesAndReportActivity")
        for ((id, screen) in screens) {
            profile.findViewById<View>(id).performClick()
            // nextStarted takes each launched intent in turn, so every click is checked against
            // its own launch.
            assertEquals("com.dorvetia.dorvetia2.business.views.$screen", nextStarted(profile)!!.component?.className)
        }
    }
}
