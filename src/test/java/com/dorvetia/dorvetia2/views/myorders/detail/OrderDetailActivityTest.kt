/*
 * Drives the order detail screen end to end under Robolectric against the backend: each test
 * creates a user, saves an order for that user, opens the screen the way the order list or
 * checkout does, taps through it, and checks both the views and the stored rows. The `order` and
 * `open` helpers build every scenario. `shown` waits for the asynchronous load, and the extension
 * helpers read texts, visibility, menus and the next started intent. Because `order` links to
 * `ParseUser.getCurrentUser`, each test calls `user()` first. Most money checks build on one
 * total: 5.000 for the item plus 1.500 for the extra, which makes 6.500.
 */
package com.dorvetia.dorvetia2.views.myorders.detail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.charity.CharityDetailActivity
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.dashboard.washdetail.WashDetailActivity
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.dorvetia.dorvetia2.views.myorders.detail.pay.PayActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Date
import zendesk.chat.Chat

class OrderDetailActivityTest : AppTest() {

    /**
     * Application context shared by the helpers that build intents and by the preference and
     * permission calls.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set fresh before every test, since `area()` is called only after the place selection has
     * been cleared.
     */
    private lateinit var area: ParseObject

    @Before
    fun data() {
        // Runs before `area()` so that no selection from an earlier test carries over.
        Places.clearSelection()
        area = Places.area()
    }

    /**
     * Credit defaults to 0.0, so the wallet tests set the balance they need. The `phone` value is
     * `phonecode` 965 followed by `phonelocal` 99000000.
     */
    private fun user(credit: Double = 0.0) = Backend.user("fullName" to "Sam", "phone" to "96599000000", "phonelocal" to "99000000",
        "phonecode" to "965", "creditKWD" to credit)

    /** An order of the current user, days from now at 10:00 (Kuwait), for 5.000 with an extra of 1.500. */
    private fun order(status: String, days: Int = 1, vararg more: Pair<String, Any?>): ParseObject {
        // The company starts with a single 5.0 rating. The rating test checks its averages against
        // this: one more 4 gives (5 + 4) / 2 = 4.5 over 2 ratings.
        val company = Backend.save("Company", "name" to "Shine", "contactNumber" to "96522223333", "isCallAvailable" to true,
            "ratings" to 5.0, "totalRatings" to 1)
        // `days` shifts `dayDate` by whole 86,400,000 ms days from now. With 0 the order is today,
        // and with -3 it lies in the past. Extra pairs in `more` are put last, so they can
        // override the defaults such as `serviceTime`, `isPaid`, `paymentMethod` or
        // `clientRating`.
        return Backend.save("Order", "userObj" to ParseUser.getCurrentUser(), "companyObj" to company, "addressObj" to Places.address(area),
            "offerObj" to Backend.save("Offer", "companyObj" to company, "priceSedan" to 5.0), "status" to status,
            "dayDate" to Date(System.currentTimeMillis() + days * 86400000L), "serviceTime" to 10, "serviceTimeMin" to 0,
            "serviceDuration" to 1.5, "price" to 5.0, "paymentMethod" to "cod", "isPaid" to false, "clientRating" to 0.0,
            "items" to listOf("sedan###5.0###Wash###Outside###غسيل###خارج"), "extras" to listOf("e1###Wax###شمع###1###1.5###0.1"), *more)
    }

    /** The order screen as the order list opens it (the order read with its company, vehicle and campaign). */
    private fun open(order: ParseObject): OrderDetailActivity {
        // The row passed as DATA is this fetched copy, not the object `order` saved, so the screen
        // sees only what a query returns.
        val listed = ParseQuery.getQuery<ParseObject>("Order").include("companyObj").include("charityCampaignObj").get(order.objectId)
        return shown(Intent(app, OrderDetailActivity::class.java).putExtra("DATA", listed))
    }

    /**
     * Both texts are filled only after the screen has loaded, so waiting on them keeps the
     * assertions from running against an empty layout.
     */
    private fun shown(intent: Intent) = start(OrderDetailActivity::class.java, intent).get().also { od ->
        idleUntil { od.text(R.id.textViewLocation).isNotEmpty() && od.text(R.id.textViewCartItemName).isNotEmpty() }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Polls until the activity has started something, keeps that intent, and fails the wait if
     * nothing is ever started.
     */
    private fun Activity.next(): Intent { var i: Intent? = null; idleUntil { nextStarted(this)?.also { i = it } != null }; return i!! }
    private fun Activity.shows(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }
    /**
     * The toolbar menu is inflated later than the layout, so the wait holds until it has items.
     */
    private fun Activity.menu() = findViewById<Toolbar>(R.id.toolbar).menu.also { idleUntil { it.size() > 0 } }
    /**
     * Fetches the current user again so that credit changed on the server is what gets read.
     */
    private fun credit() = ParseUser.getCurrentUser().fetch().getDouble("creditKWD")
    /**
     * Acts on the most recent dialog only, so the tap must follow the action that opened it.
     */
    private fun tapInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    private fun stored(order: ParseObject) = ParseQuery.getQuery<ParseObject>("Order").get(order.objectId)

    @Test
    fun anOrderPlacedAtCheckoutOpensAndStaysWithItsStatusPricesAndAddress() {
        user()
        AppConfig.setSelectedArea(area)
        AppConfig.setSelectedAddress(Places.address(area))
        val company = Backend.save("Company", "name" to "Shine", "isCallAvailable" to false)
        // An unsaved cart, as it would come from the wash screen: one sedan item at 5.0 for the
        // company.
        val cart = ParseObject("Order").apply { put("items", listOf("sedan###5.0###Wash###Out###غسيل###خارج")); put("companyObj", company); put("price", 5.0) }
        // DATE is tomorrow in the server's date format, and SELECTED_TIME 10 matches the 10:00
        // slot used elsewhere.
        val intent = Intent(app, CheckoutActivity::class.java).putExtra("CART", cart).putExtra("SELECTED_TIME", 10)
            .putExtra("OFFER", Backend.save("Offer", "companyObj" to company, "priceSedan" to 5.0, "durationSedan" to 1.0))
            .putExtra("DATE", DorvetiaUtils.serverDateFormat().format(Date(System.currentTimeMillis() + 86400000)))
        val checkout = start(CheckoutActivity::class.java, intent).get()
        Places.tap(checkout.findViewById(R.id.cardViewPlaceOrder))
        Places.confirm()
        idleUntil { checkout.isFinishing }
        // Placing the order starts two activities. `single` picks the one aimed at the order
        // screen and fails if neither or both are.
        val od = shown(listOf(nextStarted(checkout)!!, nextStarted(checkout)!!).single { it.component?.className == OrderDetailActivity::class.java.name })
        assertEquals(false, od.isFinishing)
        assertEquals(listOf("Confirmed, arriving in", "5.000 KWD", "sedan, Shine", "Wash"),
            listOf(R.id.textViewDeliveryStatus, R.id.textViewTotal, R.id.textViewCartCompanyName, R.id.textViewCartItemName).map { od.text(it) })
        // A new unpaid order offers cancel and pay but no re-order.
        assertEquals(listOf(true, true, false), od.shows(R.id.textViewCancel, R.id.buttonPay, R.id.buttonReOrder))
        // The company was saved with `isCallAvailable` false, so the call item is hidden while
        // live chat still shows.
        assertEquals(listOf(false, true), listOf(R.id.action_call, R.id.action_live_chat).map { od.menu().findItem(it).isVisible })
    }

    @Test
    fun anUnpaidOrderIsPaidByCardOnThePaymentPageThenCancelledForARefund() {
        user()
        val order = order("confirmed")
        val od = open(order)
        Places.tap(od.findViewById(R.id.buttonPay))
        val payIntent = nextStarted(od)!!
        // The pay screen is started from the intent the order screen produced, just as the system
        // would.
        val pay = start(PayActivity::class.java, payIntent).get()
        Places.tap(pay.findViewById(R.id.btnPayCredit))
        val page = pay.next()
        // The page is asked for the full 6.500: the 5.000 item plus the 1.500 extra.
        assertEquals(true, page.getStringExtra("URL")!!.contains("amount=6.500"))
        // A device that never paid online: the payment screen reads the id by the gateway the page's opening stored.
        val knet = payOnPage(page, approve = true)
        // Returns the gateway screen's result to the pay screen as the answer to its page request.
        shadowOf(pay).receiveResult(page, shadowOf(knet).resultCode, shadowOf(knet).resultIntent)
        idleUntil { pay.isFinishing }
        // Then returns the pay screen's result to the order screen under the request that opened
        // it, which hides the pay button.
        shadowOf(od).receiveResult(payIntent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        assertEquals(listOf(false), od.shows(R.id.buttonPay))
        val paid = stored(order)
        // The stored transaction id is expected to be the page's orderId query parameter prefixed
        // with "PAY-".
        val pageId = "PAY-" + Uri.parse(page.getStringExtra("URL")).getQueryParameter("orderId")
        assertEquals(listOf(true, "cc", pageId), listOf(paid.getBoolean("isPaid"), paid.getString("paymentMethod"), paid.getString("transactionId")))
        Places.tap(od.findViewById(R.id.textViewCancel))
        tapInDialog(R.id.btnRefund)
        // Choosing refund in the cancel dialog is seen only through the stored cancelReason, so
        // the test waits on that.
        idleUntil { stored(order).getString("cancelReason") == "Refund" }
    }

    @Test
    fun theWalletPaysAllOrWithThePagePaysTheRest() {
        // Each call makes a new user with the given credit and a new confirmed order, then waits
        // until the wallet option is visible on the pay screen.
        fun pay(credit: Double): PayActivity {
            user(credit)
            val od = open(order("confirmed"))
            Places.tap(od.findViewById(R.id.buttonPay))
            return start(PayActivity::class.java, nextStarted(od)).get().also { p -> idleUntil { p.shows(R.id.textViewCredit) == listOf(true) } }
        }
        val all = pay(10.0)
        Places.tap(all.findViewById(R.id.textViewCredit))
        idleUntil { all.isFinishing }
        // Credit 10.0 covers the 6.5 order, leaving 10.0 - 6.5 = 3.5, and the returned order is
        // marked paid with no page opened.
        assertEquals(listOf(3.5, true), listOf(credit(),
            shadowOf(all).resultIntent.getParcelableExtra<ParseObject>("ORDER")!!.getBoolean("isPaid")))
        val part = pay(2.0)
        // With 2.0 credit the remainder is 6.5 - 2.0 = 4.5, which is also the amount sent to the
        // page below.
        assertEquals("Available credit: 2.000 KWD. You pay only 4.500 KWD.", part.text(R.id.textViewCurrentBalance))
        Places.tap(part.findViewById(R.id.textViewCredit))
        val page = part.next()
        assertEquals(true, page.getStringExtra("URL")!!.contains("amount=4.500"))
        // Fakes a successful page result carrying a transaction ID instead of running the gateway
        // screen.
        shadowOf(part).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("ID", "PAY-2"))
        idleUntil { part.isFinishing }
        // Once the page has paid the rest, the whole 2.0 of credit has been used.
        assertEquals(0.0, credit(), 0.0)
    }

    @Test
    fun cancellingAsksRefundOrCreditOnlyForPaidOrdersAndNotWithinTheHour() {
        user()
        // A paid card order: the cancel dialog offers refund or credit, and choosing credit adds
        // the 6.5 to the wallet, starting from 0.
        val od = open(order("confirmed", 1, "isPaid" to true, "paymentMethod" to "knet"))
        Places.tap(od.findViewById(R.id.textViewCancel))
        tapInDialog(R.id.btnCredit)
        idleUntil { od.text(R.id.textViewDeliveryThank) == "Cancelled" }
        assertEquals(6.5, credit(), 0.0)
        assertEquals(listOf(false, true), od.shows(R.id.textViewCancel, R.id.buttonReOrder))

        // Same user as above, so the credit is still 6.5. A paid loyalty order only asks for
        // confirmation and adds no credit.
        val free = open(order("confirmed", 1, "isPaid" to true, "isLoyalty" to true))
        Places.tap(free.findViewById(R.id.textViewCancel))
        Places.confirm()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Order cancelled" && free.text(R.id.textViewDeliveryThank) == "Cancelled" }
        assertEquals(6.5, credit(), 0.0)

        // The current hour in the Asia/Kuwait zone, used below to place an order in the present
        // hour of today.
        val hour = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kuwait")).get(java.util.Calendar.HOUR_OF_DAY)
        // Using `days` 0 and the current hour puts the service within the hour, so cancel is
        // hidden.
        assertEquals(listOf(false), open(order("confirmed", 0, "serviceTime" to hour)).shows(R.id.textViewCancel))
    }

    @Test
    fun aDeliveredOrderIsRatedOnceAndTheRatingSeenAndRemoved() {
        user()
        val order = order("delivered", 0)
        val od = open(order)
        // A delivered order from today shows the rating form, no saved rating, and re-order.
        assertEquals(listOf(true, false, true), od.shows(R.id.layoutRate, R.id.textViewReviewRating, R.id.buttonReOrder))
        Places.tap(od.findViewById(R.id.btnOrder))
        assertEquals("Please select a rating before you proceed", ShadowToast.getTextOfLatestToast())
        // Sets the rating directly on the bar. The tap above it, without a rating, only produced
        // the toast.
        od.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        Places.tap(od.findViewById(R.id.btnOrder))
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.editTextComment).setText("Good") }.findViewById<View>(R.id.btnConfirm).performClick()
        // Submitting a rating closes the screen.
        idleUntil { od.isFinishing }
        // The company is fetched again to read the averages the rating updated.
        val company = order.getParseObject("companyObj")!!.fetch<ParseObject>()
        assertEquals(listOf(4.0, "Good", 4.5, 2), listOf(stored(order).getDouble("clientRating"), stored(order).getString("clientRatingComment"),
            company.getDouble("ratings"), company.getInt("totalRatings")))

        // Reopening the same order now shows the saved rating in place of the form.
        val rated = open(order)
        assertEquals(listOf(false, true), rated.shows(R.id.layoutRate, R.id.textViewReviewRating))
        // For a delivered order the live chat item is hidden.
        assertEquals(listOf("Your rating: 4.0 / 5", false), listOf(rated.text(R.id.textViewReviewRating), rated.menu().findItem(R.id.action_live_chat).isVisible))
        Places.tap(rated.findViewById(R.id.textViewReviewRating))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Good", dialog.findViewById<TextView>(R.id.textViewComment).text)
        dialog.findViewById<View>(R.id.buttonRemove).performClick()
        idleUntil { rated.shows(R.id.layoutRate) == listOf(true) }
        // Removing restores the order to unrated and the company to its original 5.0 over 1
        // rating.
        assertEquals(listOf(0.0, null, 5.0, 1), listOf(stored(order).getDouble("clientRating"), stored(order).getString("clientRatingComment"),
            company.fetch<ParseObject>().getDouble("ratings"), company.getInt("totalRatings")))

        // A delivered order three days old and never rated shows neither the form nor a rating.
        val old = open(order("delivered", -3))
        assertEquals(listOf(false, false), old.shows(R.id.layoutRate, R.id.textViewReviewRating))
        // An old order that already has a rating still opens the rating dialog, but with no remove
        // button.
        Places.tap(open(order("delivered", -3, "clientRating" to 5.0)).findViewById(R.id.textViewReviewRating))
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonRemove).visibility)
    }

    @Test
    fun aDeliveredOrderIsBookedAgainWithItsOffer() {
        user()
        val order = order("delivered", -3)
        val od = open(order)
        Places.tap(od.findViewById(R.id.buttonReOrder))
        val wash = od.next()
        // The re-order intent carries the saved offer, the vehicle type "sedan" from the item's
        // first field, REORDER true and TIME -1. TIME defaults to 0 here, so -1 must be set
        // explicitly.
        assertEquals(listOf(WashDetailActivity::class.java.name, order.getParseObject("offerObj")!!.objectId, "sedan", true, -1),
            listOf(wash.component?.className, wash.getParcelableExtra<ParseObject>("OFFER")!!.objectId, wash.getStringExtra("VEHICLE_TYPE"),
                wash.getBooleanExtra("REORDER", false), wash.getIntExtra("TIME", 0)))
    }

    @Test
    fun theMapTracksTheDriverOnTheWayElseNavigatesToTheAddress() {
        user()
        // With trackStatus "driving", the map image opens live tracking instead of navigation.
        val od = open(order("confirmed", 1, "trackStatus" to "driving"))
        od.findViewById<View>(R.id.imgViewMap).performClick()
        val track = od.next()
        // The latitude travels as the string "29.301", with TRACK set and no NAVIGATE extra at
        // all.
        assertEquals(listOf(MapActivity::class.java.name, "29.301", true, false),
            listOf(track.component?.className, track.getStringExtra("LAT"), track.getBooleanExtra("TRACK", false), track.hasExtra("NAVIGATE")))
        // The address row opens the map in navigate mode with the order's area.
        Places.tap(od.findViewById(R.id.layoutShowMap))
        assertEquals(listOf(true, area.objectId), nextStarted(od)!!.let { listOf(it.getBooleanExtra("NAVIGATE", false), it.getParcelableExtra<ParseObject>("AREA")!!.objectId) })
    }

    @Test
    fun theMapPreviewInArabicHasLatinCoordinates() {
        user()
        // Switches the app language to Arabic before the screen loads its map preview.
        AppPreferences(app).putString(AppConfig.PrefKeys.languageKey(), "ar")
        // Logging is on only while the screen opens, so the logs checked below come from that
        // load.
        Picasso.get().isLoggingEnabled = true
        open(order("confirmed"))
        Picasso.get().isLoggingEnabled = false
        // Even in Arabic, the image URL's centre uses Latin digits with six decimals.
        assertEquals(true, ShadowLog.getLogsForTag("Picasso").any { it.msg.contains("center=29.301000,48.001000&") })
    }

    @Test
    fun supportChatAndTheCompanyCallCarryTheOrder() {
        user()
        val order = order("confirmed")
        val od = open(order)
        od.menu().performIdentifierAction(R.id.action_live_chat, 0)
        // The chat visitor note begins with the company name and the order status.
        assertEquals(true, Chat.INSTANCE.providers()!!.profileProvider().visitorNote!!.startsWith("• Shine (confirmed)"))
        // Presenting chat appends exactly one entry to the order's log, which ends with the given
        // text.
        idleUntil { stored(order).getList<String>("log")?.single()?.endsWith("Live Chat presented by the client") == true }

        od.menu().performIdentifierAction(R.id.action_call, 0)
        // Calling first asks for CALL_PHONE and nothing else.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(od).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The grant is delivered straight to the screen's handler with the app's call request
        // code, as the system would after the dialog.
        od.onRequestPermissionsResult(AppConfig.getCallPermissionRequestCode(), arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The dialed number is the company's contactNumber.
        assertEquals(listOf(Intent.ACTION_CALL, "tel:96522223333"), nextStarted(od)!!.let { listOf(it.action, it.dataString) })
        // Also checks that the manifest declares CALL_PHONE, without which a real request could
        // not be granted.
        assertEquals(true, app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
            .contains(Manifest.permission.CALL_PHONE))
    }

    @Test
    fun theCharityCampaignIsAddedToTheTotalAndOpens() {
        user()
        val campaign = Backend.save("CharityCampaign", "titleEn" to "Water wells", "titleAr" to "آبار", "actionTitleEn" to "You gave",
            "descriptionEn" to "Wells for villages")
        // The donation is part of the total: 6.5 + 1.0 = 7.5.
        val od = open(order("confirmed", 1, "charityCampaignObj" to campaign, "charityDonation" to 1.0))
        assertEquals(listOf("7.500 KWD", "Water wells", "1.000 KWD"), listOf(R.id.textViewTotal, R.id.textViewCharityTitle, R.id.textViewCharityAmount).map { od.text(it) })
        Places.tap(od.findViewById(R.id.layoutCharity))
        // The campaign screen is started from the intent the order screen produced, and shows the
        // English title and description.
        val charity = start(CharityDetailActivity::class.java, nextStarted(od)).get()
        assertEquals(listOf("Water wells", "Wells for villages"), listOf(R.id.textViewCharityTitle, R.id.textViewCharityDetail).map { charity.text(it) })
    }
}
