/*
 * Drives the checkout screen end to end under Robolectric against Backend: each test saves a user
 * and a company, opens the screen through checkout() with a one-item cart and its offer for
 * tomorrow at hour 10, then taps through it and reads back the saved Order, Transactions and user
 * rows. The area selected in the @Before step is both in the company's chargesAreas and under the
 * address, so the 0.5 extra charge applies and a 5.0 wash totals 5.500 KWD. For online payment,
 * payOnline captures the payment page intent and each test then hands a result back to the screen
 * for that intent. CheckoutActivity.cartList and offerList are class-level lists, and some tests
 * fill them directly.
 */
package com.dorvetia.dorvetia2.views.checkout

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.dorvetia.dorvetia2.views.selectarea.SelectAreaActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseSession
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

class CheckoutActivityTest : AppTest() {

    /**
     * 86400000 ms is 24 hours, so this is the same clock time one day ahead; it is fixed when the
     * test instance is built and serves as the booking date.
     */
    private val tomorrow = Date(System.currentTimeMillis() + 86400000)
    private lateinit var area: ParseObject

    @Before
    fun selectArea() {
        // Runs before each test: it resets the selection, then creates a new area and selects it,
        // so the company and address helpers below use this same area.
        Places.clearSelection()
        area = Places.area()
        AppConfig.setSelectedArea(area)
    }

    /**
     * Saves a customer with a phone and a wallet balance; any extra field pairs go after the
     * defaults, e.g. user(0.0, "userType" to "b").
     */
    private fun user(credit: Double = 0.0, vararg more: Pair<String, Any?>): ParseUser =
        Backend.user("phonelocal" to "99000000", "phonecode" to "965", "creditKWD" to credit, *more)

    // Charges 0.5 extra in the selected area.
    private fun company(vararg more: Pair<String, Any?>) =
        Backend.save("Company", "name" to "Shine", "chargesAreas" to listOf(area.objectId), "extraCharge" to 0.5, *more)

    /** Checkout of one sedan wash (a cart item and its offer), tomorrow at 10, as the wash screen opens it. */
    private fun checkout(price: Double = 5.0, company: ParseObject = company(), address: Boolean = true): CheckoutActivity {
        // With address = false no address is selected, which the last test uses to reach the
        // add-address path.
        if (address) AppConfig.setSelectedAddress(Places.address(area))
        // Each items entry is one ###-separated string whose second field is the price, so
        // checkout(price = 0.0) gives a free cart.
        val cart = ParseObject("Order").apply { put("items", listOf("sedan###$price###Wash###Out###غسيل###خارج")); put("companyObj", company) }
        // durationSedan 1.5 is what the review shows as "1 h, 30 m".
        val offer = Backend.save("Offer", "companyObj" to company, "priceSedan" to price, "durationSedan" to 1.5, "slots" to 1)
        // DATE is tomorrow as a server-format string and SELECTED_TIME is the hour 10, which the
        // cash test later reads back as serviceTime.
        val intent = Intent(RuntimeEnvironment.getApplication(), CheckoutActivity::class.java).putExtra("CART", cart).putExtra("OFFER", offer)
            .putExtra("DATE", DorvetiaUtils.serverDateFormat().format(tomorrow)).putExtra("SELECTED_TIME", 10)
        return start(CheckoutActivity::class.java, intent).get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the credit checkbox is visible; tests call this before tapping it or reading the
     * balance line.
     */
    private fun Activity.creditShown() = idleUntil { findViewById<View>(R.id.checkBoxCredit).visibility == View.VISIBLE }

    /**
     * By default also accepts the confirmation; callers passing false expect the tap alone to lead
     * on, to a payment page, an error dialog or a toast.
     */
    private fun CheckoutActivity.placeOrder(confirm: Boolean = true) {
        Places.tap(findViewById(R.id.cardViewPlaceOrder))
        if (confirm) Places.confirm()
    }

    /**
     * First Order saved for the user, or null when none was saved, which
     * aFailedPaymentSavesNoOrder checks.
     */
    private fun orderOf(user: ParseUser) = ParseQuery.getQuery<ParseObject>("Order").whereEqualTo("userObj", user).find().firstOrNull()

    /**
     * The payment page URL carries the Transactions object id as its orderId query parameter, so
     * this fetches that row for tests to check its status.
     */
    private fun transaction(page: Intent) = ParseQuery.getQuery<ParseObject>("Transactions").get(Uri.parse(page.getStringExtra("URL")).getQueryParameter("orderId"))

    @Test
    fun reviewShowsTheBookingPricedForTheAreaWithTheCreditToUse() {
        // With 2.0 in the wallet against a 5.500 total, the balance line reads 5.500 - 2.000 =
        // 3.500 to pay.
        user(credit = 2.0)
        val co = checkout()
        assertEquals("5.500 KWD", co.text(R.id.textViewCartTotal))
        assertEquals(DorvetiaUtils.fullDateFormat().format(tomorrow), co.text(R.id.textViewDate))
        assertEquals("1 h, 30 m", co.text(R.id.textViewServiceDuration))
        co.creditShown()
        assertEquals("Available credit: 2.000 KWD. You pay only 3.500 KWD.", co.text(R.id.textViewCurrentBalance))
    }

    @Test
    fun promoCodesDiscountOnTheirDaysOnlyAndRedeemableOnesCreditTheWallet() {
        val user = user()
        val co = checkout()
        // Saves an enabled 20% discount code for "kw" expiring in 24 hours, with extra fields
        // after the defaults, and submits it in the promo dialog; it then waits until either an
        // AlertDialog is showing or a new toast has appeared, so each call returns on whichever
        // outcome the screen produces.
        fun apply(vararg fields: Pair<String, Any?>) {
            // nanoTime keeps each saved code distinct across the four calls.
            val code = "P${System.nanoTime()}"
            Backend.save("PromoCode", "code" to code, "isEnabled" to true, "country" to "kw", "type" to "discount", "discount" to 0.2,
                "expiryDate" to Date(System.currentTimeMillis() + 86400000), *fields)
            val toasts = ShadowToast.shownToastCount()
            Places.tap(co.findViewById(R.id.layoutPromocode))
            ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.editTextPromoCode).setText(code) }
                .findViewById<View>(R.id.textViewApply).performClick()
            idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true || ShadowToast.shownToastCount() > toasts }
        }
        // An expiry of now has already passed when the code is checked, giving the not-valid
        // toast.
        apply("expiryDate" to Date())
        assertEquals(co.getString(R.string.promo_code_not_valid), ShadowToast.getTextOfLatestToast())
        // Valid only on today's weekday while the booking is tomorrow, so after the confirmation
        // the code is refused for the items.
        apply("daysOfWeek" to listOf(DorvetiaUtils.dateFormatWeekday.format(Date())))
        Places.confirm()
        assertEquals(co.getString(R.string.the_promo_code_is_not_applicable_any_of_the_selected_items), ShadowToast.getTextOfLatestToast())
        // Valid on the booking's weekday: 0.2 of the 5.500 total is 1.100, leaving 4.400.
        apply("daysOfWeek" to listOf(DorvetiaUtils.dateFormatWeekday.format(tomorrow)))
        Places.confirm()
        assertEquals("4.400 KWD", co.text(R.id.textViewCartTotal))
        // A redeemable code with amount 3.0 credits the wallet; the user started at 0.0, so the
        // stored balance becomes exactly 3.0.
        apply("isRedeemAllowed" to true, "amount" to 3.0)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Your account has been credited with 3.000 KWD" }
        assertEquals(3.0, user.fetch().getDouble("creditKWD"), 0.0)
    }

    @Test
    fun aCashOrderIsSavedWithTheAddressAndOpened() {
        val user = user()
        val co = checkout()
        co.placeOrder()
        // The screen finishes once the order is placed, so the order is queried only after that.
        idleUntil { co.isFinishing }
        val order = orderOf(user)!!
        // Two activities are started after placing; exactly one must be the order detail, and it
        // carries the saved order as DATA.
        val detail = listOf(nextStarted(co)!!, nextStarted(co)!!).single { it.component?.className == OrderDetailActivity::class.java.name }
        assertEquals(order.objectId, detail.getParcelableExtra<ParseObject>("DATA")!!.objectId)
        // Cash is stored as paymentMethod cod, unpaid and confirmed, with hour 10 as serviceTime
        // and the selected address attached.
        assertEquals(listOf("confirmed", "cod", false, 10, AppConfig.getAddress()!!.objectId), listOf(order.getString("status"),
            order.getString("paymentMethod"), order.getBoolean("isPaid"), order.getInt("serviceTime"), order.getParseObject("addressObj")!!.objectId))
    }

    @Test
    fun cashIsRefusedIfAnyVendorDisablesItAndFreeAndBusinessOrdersPayCash() {
        user()
        // Seeds the shared cart and offer lists with a second vendor whose company has
        // isCashDisabled before checkout() opens the screen, so the cart mixes vendors.
        CheckoutActivity.cartList.add(ParseObject("Order").apply { put("items", listOf("sedan")); put("companyObj", company("isCashDisabled" to true)) })
        CheckoutActivity.offerList.add(Backend.save("Offer", "companyObj" to CheckoutActivity.cartList[0].getParseObject("companyObj"), "priceSedan" to 4.0))
        val mixed = checkout()
        // Card is preselected; choosing cash and placing then shows a dialog titled with the
        // vendor-disabled message.
        assertEquals(true, mixed.findViewById<RadioButton>(R.id.checkBoxCC).isChecked)
        Places.tap(mixed.findViewById(R.id.checkBoxCash))
        mixed.placeOrder(confirm = false)
        assertEquals(mixed.getString(R.string.cash_payment_is_disabled_by_the_selected_vendor),
            Places.dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        Places.clearSelection()
        // A 0.0 price makes the order button read as a free order.
        assertEquals(mixed.getString(R.string.place_free_order), checkout(price = 0.0).text(R.id.buttonOrder))

        Places.clearSelection()
        // A userType "b" user linked to a company sees neither the card option nor the promo row,
        // and placing the order leads to the business dashboard.
        user(0.0, "userType" to "b", "companyObj" to company())
        val business = checkout()
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.checkBoxCC, R.id.layoutPromocode).map { business.findViewById<View>(it).visibility })
        business.placeOrder()
        idleUntil { business.isFinishing }
        assertEquals(BusinessDashboardActivity::class.java.name, nextStarted(business)?.component?.className)
    }

    @Test
    fun walletCreditPaysTheWholeOrder() {
        // 10.0 covers the 5.500 total: the balance drops to 4.5, and the order is paid through a
        // 5.5 Transactions row marked success and linked by transactionId.
        val user = user(credit = 10.0)
        val co = checkout()
        co.creditShown()
        Places.tap(co.findViewById(R.id.checkBoxCredit))
        co.placeOrder()
        idleUntil { co.isFinishing }
        val order = orderOf(user)!!
        assertEquals(4.5, user.fetch().getDouble("creditKWD"), 0.001)
        val paid = ParseQuery.getQuery<ParseObject>("Transactions").get(order.getString("transactionId"))
        assertEquals(listOf(true, "success", 5.5), listOf(order.getBoolean("isPaid"), paid.getString("status"), paid.getDouble("transactionAmount")))
    }

    /** Places the order by card, or by credit and card; returns the intent of the payment page it opens. */
    private fun payOnline(co: CheckoutActivity, option: Int): Intent {
        // The credit checkbox has to be visible before it can be tapped.
        if (option == R.id.checkBoxCredit) co.creditShown()
        Places.tap(co.findViewById(option))
        co.placeOrder(confirm = false)
        var page: Intent? = null
        // Polls nextStarted until an intent appears and keeps it; the first activity started must
        // be the KNET page.
        idleUntil { nextStarted(co)?.also { page = it } != null }
        assertEquals(KnetActivity::class.java.name, page!!.component?.className)
        return page!!
    }

    @Test
    fun onlinePaymentChargesWhatTheCreditLeavesAndPlacesTheOrderOnSuccess() {
        val user = user(credit = 2.0)
        val co = checkout()
        val page = payOnline(co, R.id.checkBoxCredit)
        // The gateway is asked only for what the credit leaves: 5.500 - 2.000 = 3.500.
        assertEquals(listOf("3.500", "knet"), listOf(Uri.parse(page.getStringExtra("URL")).getQueryParameter("amount"), AppConfig.paymentGateway()))
        // The payment page reports success with id PAY-1, which becomes the order's transactionId.
        shadowOf(co).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("ID", "PAY-1"))
        idleUntil { co.isFinishing }
        val order = orderOf(user)!!
        assertEquals(listOf("PAY-1", "cc", true), listOf(order.getString("transactionId"), order.getString("paymentMethod"), order.getBoolean("isPaid")))
        // The whole 2.0 credit is spent on the order.
        assertEquals(0.0, user.fetch().getDouble("creditKWD"), 0.001)
        idleUntil { transaction(page).getString("status") == "success" }
    }

    @Test
    fun aFailedPaymentSavesNoOrder() {
        val user = user()
        val co = checkout()
        val page = payOnline(co, R.id.checkBoxCC)
        // With no credit the full 5.500 is charged.
        assertEquals("5.500", Uri.parse(page.getStringExtra("URL")).getQueryParameter("amount"))
        // A cancelled result with no data marks the transaction failed and saves no order.
        shadowOf(co).receiveResult(page, Activity.RESULT_CANCELED, null)
        idleUntil { transaction(page).getString("status") == "failed" }
        assertEquals(null, orderOf(user))
    }

    @Test
    fun aFailedConfigFetchEndsTheWaitForAnOnlinePayment() {
        user(credit = 2.0)
        val co = checkout()
        co.creditShown()
        // The session ends on the server, which then refuses the config fetch.
        ParseQuery.getQuery(ParseSession::class.java).first.delete()
        // Credit-plus-card and card-only payment end the same way here: a payment_failed toast and
        // no dialog left showing.
        for (option in listOf(R.id.checkBoxCredit, R.id.checkBoxCC)) {
            // Counting toasts first lets the wait detect the new one.
            val toasts = ShadowToast.shownToastCount()
            Places.tap(co.findViewById(option))
            co.placeOrder(confirm = false)
            idleUntil { ShadowToast.shownToastCount() > toasts }
            assertEquals(listOf(co.getString(R.string.payment_failed), false), listOf(ShadowToast.getTextOfLatestToast(), ShadowDialog.getLatestDialog().isShowing))
        }
    }

    @Test
    fun aSlotWithoutCapacityForTheHourLeavesTheCart() {
        user()
        val co = checkout()
        // Offers a time slot for the cart's company at the booked date; the single cart item must
        // remain afterwards.
        co.onTimeSlotsLoaded(arrayListOf(TimeSlot(CheckoutActivity.cartList[0].getParseObject("companyObj")!!.objectId, tomorrow)))
        assertEquals(1, CheckoutActivity.cartList.size)
    }

    @Test
    fun theAddressIsAddedOrItsPointMovedFromCheckoutAndWithoutAreaTheAreaComesFirst() {
        user()
        val co = checkout(address = false)
        // Choosing the first option opens the map for a new house address, with ADD_ADDRESS set
        // and LAT "29.3".
        Places.pick(0)
        val map = nextStarted(co)!!
        assertEquals(listOf("house", true, "29.3"), listOf(map.getStringExtra("TYPE"), map.getBooleanExtra("ADD_ADDRESS", false), map.getStringExtra("LAT")))
        val address = Places.address(area)
        AppConfig.setSelectedAddress(address)
        // The address returned from the map is attached to the cart item as addressObj.
        shadowOf(co).receiveResult(map, Activity.RESULT_OK, Intent().putExtra("ADDRESS", address))
        assertEquals(address, CheckoutActivity.cartList[0].getParseObject("addressObj"))

        // Opens the map at the address's point; the returned LAT and LONG are saved to the address
        // row, polled until its latitude reads 29.305.
        Places.tap(co.findViewById(R.id.layoutLocation))
        val move = nextStarted(co)!!
        assertEquals("29.301", move.getStringExtra("LAT"))
        shadowOf(co).receiveResult(move, Activity.RESULT_OK, Intent().putExtra("LAT", 29.305).putExtra("LONG", 48.002))
        idleUntil { address.fetch<ParseObject>().getParseGeoPoint("location")!!.latitude == 29.305 }

        Places.clearSelection()
        // With the selection cleared, placing the order offers the list again, and the second
        // option (apartment) opens area selection first, marked FROM ADDRESS.
        co.placeOrder(confirm = false)
        Places.pick(1)
        val next = nextStarted(co)!!
        assertEquals(listOf(SelectAreaActivity::class.java.name, "apartment", "ADDRESS"),
            listOf(next.component?.className, next.getStringExtra("TYPE"), next.getStringExtra("FROM")))
    }
}
