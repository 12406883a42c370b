/*
 * Tests the store from end to end: the store tab lists, item details and adding to the cart, cart
 * totals and promo codes, delivery addresses and terms, placing orders by cash, credit or the
 * payment gateway page, and viewing and rating a placed order. StoreCartActivity.cart and
 * cartItems are static and live longer than a single test, so the @Before step replaces both and
 * selects a fresh store area with a 1.000 KWD delivery charge and a 10.000 KWD minimum. The cart
 * helper writes lines in the app's own format, with fields split by "###" and the quantity at
 * index 4, saves the cart and opens the cart screen. Amounts are always shown with three decimals
 * and "KWD".
 */
package com.dorvetia.dorvetia2.views.store

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.store.cart.StoreCartActivity
import com.dorvetia.dorvetia2.views.store.details.StoreDetailActivity
import com.dorvetia.dorvetia2.views.store.orderdetail.StoreOrderDetailActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

class StoreTest : AppTest() {

    /**
     * Each test gets a new area from selectArea; one test later changes its flag in memory.
     */
    private lateinit var area: ParseObject

    // Delivery costs 1.000 KWD below 10.000 KWD in the selected area.
    @Before
    fun selectArea() {
        Places.clearSelection()
        // A new, unsaved order replaces the shared cart so lines from an earlier test cannot leak
        // in.
        StoreCartActivity.cart = ParseObject("StoreOrder")
        StoreCartActivity.cartItems.clear()
        // The area is saved so that server-side reads see the store flag, delivery charge and
        // minimum.
        area = Places.area().apply { put("isStoreEnabled", true); put("deliveryCharge", 1.0); put("minimumCharge", 10.0); save() }
        AppConfig.setSelectedArea(area)
    }

    /**
     * The phone fields are needed to add to the cart: a user created without them is sent to the
     * change-mobile screen. Credit starts at 0.
     */
    private fun user(credit: Double = 0.0): ParseUser =
        Backend.user("phone" to "+96599000000", "phonelocal" to "99000000", "phonecode" to "965", "creditKWD" to credit)

    private fun item(price: Double = 4.0, discount: Double = 0.0, inventory: Int = 5) = Backend.save("StoreItem",
        "titleEn" to "Wax${System.nanoTime()}", "titleAr" to "شمع", "price" to price, "discount" to discount, "inventory" to inventory,
        "descriptionEn" to "Shiny", "infoEn" to "500 ml")

    private fun intent(type: Class<*>) = Intent(RuntimeEnvironment.getApplication(), type)

    private fun detail(item: ParseObject) = start(StoreDetailActivity::class.java, intent(StoreDetailActivity::class.java).putExtra("DATA", item)).get()

    /** The cart screen over a saved cart of these lines, at a new address of the area unless told. */
    private fun cart(vararg lines: Pair<ParseObject, Int>, address: Boolean = true): StoreCartActivity {
        if (address) AppConfig.setSelectedAddress(Places.address(area))
        val cart = StoreCartActivity.cart
        // Only the first string that DorvetiaUtils.getCartItemString returns is stored for each
        // line.
        cart.put("items", ArrayList(lines.map { (item, qty) -> DorvetiaUtils.getCartItemString(item, qty)!![0] }))
        // The subtotal is price × (1 − discount) × quantity for each line; for example 4.0 at 0.25
        // off, twice, gives 6.0.
        cart.put("price", lines.sumOf { (item, qty) -> item.getDouble("price") * (1 - item.getDouble("discount")) * qty })
        cart.put("userObj", ParseUser.getCurrentUser())
        cart.put("status", "new")
        cart.save()
        // cartItems follows the order of the lines, so row 0 on the cart screen is the first pair
        // given.
        lines.forEach { StoreCartActivity.cartItems.add(it.first) }
        return start(StoreCartActivity::class.java).get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.row(list: Int, position: Int): View {
        val recycler = findViewById<RecyclerView>(list)
        // Recycler rows are bound later, so the helper polls until the holder exists.
        idleUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * single() fails unless the user has exactly one order whose status is not "new"; the open
     * cart keeps "new" and is left out.
     */
    private fun storeOrder(user: ParseUser) = ParseQuery.getQuery<ParseObject>("StoreOrder").whereEqualTo("userObj", user)
        .whereNotEqualTo("status", "new").find().single()

    private fun orderItems(order: ParseObject) = ParseQuery.getQuery<ParseObject>("StoreOrderItem").whereEqualTo("storeOrderObj", order).find()

    @Test
    fun theStoreTabOpensItemsAndPlacedOrders() {
        val user = user()
        val wax = item()
        // A placed order with status "confirmed" and one item line, so it shows in the orders
        // list.
        val order = Backend.save("StoreOrder", "userObj" to user, "status" to "confirmed", "placedAt" to Date(), "items" to listOf("a"))
        val home = start(HomeActivity::class.java).get()
        // Selecting the bottom-navigation item opens the store tab with its items list and orders
        // list.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_store
        home.row(R.id.recyclerViewStoreList, 0).performClick()
        // The item is passed as the "DATA" parcelable, and the placed order is passed as "ORDER".
        assertEquals(wax.objectId, nextStarted(home)!!.getParcelableExtra<ParseObject>("DATA")!!.objectId)
        home.row(R.id.recyclerViewStoreOrders, 0).performClick()
        val opened = nextStarted(home)!!
        assertEquals(StoreOrderDetailActivity::class.java.name, opened.component?.className)
        assertEquals(order.objectId, opened.getParcelableExtra<ParseObject>("ORDER")!!.objectId)
    }

    @Test
    fun anItemShowsItsDiscountAndAddsUpToItsInventoryToTheCart() {
        user()
        val wax = item(price = 4.0, discount = 0.25, inventory = 3)
        val sd = detail(wax)
        assertEquals(wax.getString("titleEn"), sd.text(R.id.textViewStoreItemTitle))
        assertEquals("Shiny\n\n500 ml", sd.text(R.id.textViewStoreItemDetail))
        // 4.0 with a 0.25 discount is shown as 3.000, and the full price is struck through.
        assertEquals("3.000 KWD", sd.text(R.id.textViewStoreItemDiscountedPrice))
        assertTrue(sd.findViewById<TextView>(R.id.textViewStoreItemPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Three taps cannot go past the inventory of 3, which is why the quantity reads "3".
        repeat(3) { Places.tap(sd.findViewById(R.id.plusButton)) }
        assertEquals("3", sd.text(R.id.textViewQty))
        Places.tap(sd.findViewById(R.id.storeItemAddToCartCard))
        idleUntil { sd.isFinishing }
        val opened = nextStarted(sd)!!
        assertEquals(StoreCartActivity::class.java.name, opened.component?.className)
        val saved = ParseQuery.getQuery<ParseObject>("StoreOrder").get(StoreCartActivity.cart.objectId)
        // 3 × 3.0 gives a price of 9.0; since that is below the 10.000 minimum, a delivery charge
        // of 1.0 is saved with the cart.
        assertEquals(listOf(9.0, "new", 1.0), listOf(saved.getDouble("price"), saved.getString("status"), saved.getDouble("deliveryCharge")))
        assertEquals("3", saved.getList<String>("items")!!.single().split("###")[4])
    }

    @Test
    fun addingIsRefusedPastTheInventoryOutsideTheStoreAreaAndWithoutAPhone() {
        user()
        val wax = item(inventory = 2)
        // Both units in stock are already in the cart, so any further add goes past the inventory.
        StoreCartActivity.cart.put("items", arrayListOf(DorvetiaUtils.getCartItemString(wax, 2)!![0]))
        val sd = detail(wax)
        // With both units already taken, the plus tap leaves the quantity at 1.
        Places.tap(sd.findViewById(R.id.plusButton))
        assertEquals("1", sd.text(R.id.textViewQty))
        Places.tap(sd.findViewById(R.id.storeItemAddToCartCard))
        idleUntil { ShadowToast.getTextOfLatestToast() == "We are sorry, only 2 items are available" }

        // The area's store flag is changed without saving, and the next add is met by the
        // unavailable-location dialog.
        area.put("isStoreEnabled", false)
        Places.tap(sd.findViewById(R.id.storeItemAddToCartCard))
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(sd.getString(R.string.the_store_is_not_available_in_your_selected_location),
            Places.dialog().findViewById<TextView>(android.R.id.message)!!.text)

        area.put("isStoreEnabled", true)
        // The new user has no phone fields, so the add leads to ChangeMobileActivity.
        Backend.user()
        Places.tap(sd.findViewById(R.id.storeItemAddToCartCard))
        idleUntil { shadowOf(sd).peekNextStartedActivity() != null }
        assertEquals(ChangeMobileActivity::class.java.name, nextStarted(sd)!!.component?.className)
    }

    @Test
    fun anItemWhoseTitleIsPartOfAnotherLineGetsALineOfItsOwn() {
        user()
        val bar = item()
        // Dropping the last character makes the wax title a prefix of the bar title already in the
        // cart; the add must still create a line of its own.
        val wax = item().apply { put("titleEn", bar.getString("titleEn")!!.dropLast(1)); save() }
        StoreCartActivity.cart.put("items", arrayListOf(DorvetiaUtils.getCartItemString(bar, 4)!![0]))
        val sd = detail(wax)
        Places.tap(sd.findViewById(R.id.plusButton))
        // Here a single tap raises the quantity from 1 to 2.
        assertEquals("2", sd.text(R.id.textViewQty))
        Places.tap(sd.findViewById(R.id.storeItemAddToCartCard))
        idleUntil { sd.isFinishing }
        // Lines are compared as id:quantity pairs: the bar line stays at 4 and the wax line is
        // added at 2.
        assertEquals(listOf("${bar.objectId}:4", "${wax.objectId}:2"), StoreCartActivity.cart.getList<String>("items")!!.map { it.split("###").let { f -> "${f[0]}:${f[4]}" } })
    }

    @Test
    fun anAddThatCannotBeSavedLeavesTheCartAsItWas() {
        user()
        val wax = item(price = 4.0)
        val cart = StoreCartActivity.cart.apply { put("items", arrayListOf(DorvetiaUtils.getCartItemString(wax, 1)!![0])); put("price", 4.0); save() }
        // The cart's server row is deleted while the local object keeps its id, so every add that
        // tries to save the cart ends in a toast.
        ParseObject.createWithoutData("StoreOrder", cart.objectId).delete()
        val sd = detail(wax)
        // Each attempt waits for a new toast. Afterwards, the local cart still has price 4.0 and
        // quantity 1, so a failed add changes nothing.
        repeat(2) {
            val toasts = ShadowToast.shownToastCount()
            Places.tap(sd.findViewById(R.id.storeItemAddToCartCard))
            idleUntil { ShadowToast.shownToastCount() > toasts }
        }
        assertEquals(listOf(4.0, "1"), listOf(cart.getDouble("price"), cart.getList<String>("items")!!.single().split("###")[4]))
    }

    @Test
    fun anItemIsSharedAsTheScreenImageWithItsText() {
        val sd = detail(item())
        // The host has no media store: the gallery's new image is written to a stream of the test.
        val image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1")
        val jpeg = ByteArrayOutputStream()
        shadowOf(sd.contentResolver).registerOutputStream(image, jpeg)
        shadowOf(sd).clickMenuItem(R.id.action_share)
        idleUntil { shadowOf(sd).peekNextStartedActivity() != null }
        // The share goes through a chooser, and the real send intent is its EXTRA_INTENT.
        val shared = nextStarted(sd)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Shiny\n\n500 ml", image), listOf(shared.action, shared.getStringExtra(Intent.EXTRA_TEXT),
            shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
        // Some bytes written means the screen image really went into the gallery entry that was
        // shared.
        assertTrue(jpeg.size() > 0)
    }

    @Test
    fun theCartShowsItsLinesDeliveryAddressAndCredit() {
        user(credit = 3.0)
        val sc = cart(item(price = 4.0, discount = 0.25) to 2)
        // 2 × 3.0 gives a subtotal of 6.000; it is below 10.000, so delivery costs 1.000 and the
        // total is 7.000.
        assertEquals(listOf("6.000 KWD", "1.000 KWD", "7.000 KWD"), listOf(R.id.textViewSubTotal, R.id.textViewDelivery, R.id.textViewTotal).map { sc.text(it) })
        assertEquals("Free delivery for orders above 10.000 KWD", sc.text(R.id.textViewFreeDelivery))
        assertEquals(DorvetiaUtils.formatAddress(AppConfig.getAddress()!!, "en"), sc.text(R.id.textViewAddress))
        idleUntil { sc.findViewById<View>(R.id.checkBoxCredit).visibility == View.VISIBLE }
        // 3.000 of credit against a 7.000 total leaves 4.000 to pay.
        assertEquals("Available credit: 3.000 KWD. You pay only 4.000 KWD.", sc.text(R.id.textViewCurrentBalance))
    }

    @Test
    fun linesChangeQuantityWithinTheInventoryOpenTheirItemAndAreRemoved() {
        user()
        val wax = item(price = 2.0, inventory = 3)
        val soap = item(price = 1.0)
        val sc = cart(wax to 2, soap to 1)
        fun qty() = sc.row(R.id.recyclerViewStoreCart, 0).findViewById<TextView>(R.id.textViewCartItemQty).text.toString()
        // Wax starts at 2 with an inventory of 3: the first plus makes 3 and the second is held at
        // 3.
        for (expected in listOf("3", "3")) {
            sc.row(R.id.recyclerViewStoreCart, 0).findViewById<View>(R.id.textViewCartItemPlus).performClick()
            idleUntil { qty() == expected }
        }
        // 3 × 2.0 + 1 × 1.0 = 7.000.
        assertEquals("7.000 KWD", sc.text(R.id.textViewSubTotal))
        // The new quantity is also saved in the server copy of the cart.
        assertEquals("3", ParseQuery.getQuery<ParseObject>("StoreOrder").get(StoreCartActivity.cart.objectId).getList<String>("items")!![0].split("###")[4])

        sc.row(R.id.recyclerViewStoreCart, 0).findViewById<View>(R.id.textViewCartItemTitle).performClick()
        val opened = nextStarted(sc)!!
        assertEquals(wax.objectId, opened.getParcelableExtra<ParseObject>("CART")!!.objectId)
        // An item opened from the cart arrives as "CART", and its detail screen hides the
        // cardView.
        assertEquals(View.GONE, start(StoreDetailActivity::class.java, opened).get().findViewById<View>(R.id.cardView).visibility)

        sc.row(R.id.recyclerViewStoreCart, 0).findViewById<View>(R.id.textViewCartItemRemove).performClick()
        Places.confirm()
        // With wax removed, only the soap line is left, so the subtotal is 1.000.
        assertEquals(listOf(1, "1.000 KWD"), listOf(StoreCartActivity.cart.getList<String>("items")!!.size, sc.text(R.id.textViewSubTotal)))
        assertEquals(listOf(soap.objectId), StoreCartActivity.cartItems.map { it.objectId })
        sc.row(R.id.recyclerViewStoreCart, 0).findViewById<View>(R.id.textViewCartItemRemove).performClick()
        Places.confirm()
        // Removing the last line empties cartItems and closes the cart screen.
        assertTrue(sc.isFinishing && StoreCartActivity.cartItems.isEmpty())
    }

    private fun StoreCartActivity.applyPromo(vararg fields: Pair<String, Any?>): ParseObject {
        // A unique code for each call stops an earlier promo from matching.
        val code = "S${System.nanoTime()}"
        val promo = Backend.save("PromoCode", "code" to code, "isEnabled" to true, "country" to "kw", "minimumPrice" to 0.0,
            "expiryDate" to Date(System.currentTimeMillis() + 86400000), *fields)
        val toasts = ShadowToast.shownToastCount()
        Places.tap(findViewById(R.id.fl_promo))
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.editTextPromoCode).setText(code) }.findViewById<View>(R.id.textViewApply).performClick()
        // Waits for either outcome: a confirm dialog when the code is accepted, or a new toast
        // when it is refused; callers confirm it themselves.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true || ShadowToast.shownToastCount() > toasts }
        return promo
    }

    @Test
    fun promoCodesDiscountGiveAmountsFreeTheDeliveryAndAreRemoved() {
        user()
        val sc = cart(item(price = 4.0) to 1)
        sc.applyPromo("type" to "discount", "discount" to 0.5, "expiryDate" to Date())
        assertEquals(sc.getString(R.string.promo_code_not_valid), ShadowToast.getTextOfLatestToast())
        sc.applyPromo("type" to "discount", "discount" to 0.5)
        Places.confirm()
        // Half of 4.000 is 2.000, and adding the 1.000 delivery gives a total of 3.000.
        assertEquals(listOf("2.000 KWD", "3.000 KWD"), listOf(sc.text(R.id.textViewSubTotal), sc.text(R.id.textViewTotal)))
        // Tapping the promo field while a code is applied removes it: the subtotal returns to
        // 4.000 and promocode is cleared.
        Places.tap(sc.findViewById(R.id.fl_promo))
        assertEquals(listOf("4.000 KWD", null), listOf(sc.text(R.id.textViewSubTotal), StoreCartActivity.cart.getString("promocode")))

        sc.applyPromo("type" to "gift", "amount" to 1.5)
        Places.confirm()
        // A gift of 1.5 off 4.0 leaves 2.500.
        assertEquals("2.500 KWD", sc.text(R.id.textViewSubTotal))
        Places.tap(sc.findViewById(R.id.fl_promo))

        sc.applyPromo("type" to "freedelivery")
        Places.confirm()
        // A free-delivery code empties the delivery text, so the total equals the 4.000 subtotal.
        assertEquals(listOf("", "4.000 KWD"), listOf(sc.text(R.id.textViewDelivery), sc.text(R.id.textViewTotal)))
    }

    @Test
    fun aQuantityChangeKeepsTheGiftOffAndFreesTheDeliveryPastTheMinimum() {
        user()
        val sc = cart(item(price = 4.0) to 2)
        sc.applyPromo("type" to "gift", "amount" to 1.5)
        Places.confirm()
        sc.row(R.id.recyclerViewStoreCart, 0).findViewById<View>(R.id.textViewCartItemPlus).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        // The plus makes 3 × 4.0 = 12.0, and the gift still takes 1.5 off, giving 10.500; at or
        // above the 10.000 minimum, delivery is free, so the total matches the subtotal.
        assertEquals(listOf("10.500 KWD", "10.500 KWD"), listOf(sc.text(R.id.textViewSubTotal), sc.text(R.id.textViewTotal)))
    }

    @Test
    fun aDiscountCodeFollowsItsLinesQuantityAndLeavesWithIt() {
        user()
        val sc = cart(item(price = 4.0) to 3, item(price = 1.0) to 1)
        sc.applyPromo("type" to "discount", "discount" to 0.5)
        Places.confirm()
        fun change(position: Int, button: Int, expected: String) {
            sc.row(R.id.recyclerViewStoreCart, position).findViewById<View>(button).performClick()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
            assertEquals(expected, sc.text(R.id.textViewSubTotal))
        }
        // The expected totals match the half-off applying to the first line alone: 3 × 4.0 × 0.5 +
        // 2 × 1.0 = 8.000.
        change(1, R.id.textViewCartItemPlus, "8.000 KWD")
        // 2 × 4.0 × 0.5 + 2 × 1.0 = 6.000.
        change(0, R.id.textViewCartItemMinus, "6.000 KWD")
        sc.row(R.id.recyclerViewStoreCart, 0).findViewById<View>(R.id.textViewCartItemRemove).performClick()
        Places.confirm()
        // Once the first line is removed, the discount goes with it and 2 × 1.0 = 2.000 is left.
        assertEquals("2.000 KWD", sc.text(R.id.textViewSubTotal))
    }

    @Test
    fun aRedeemablePromoCodeCreditsTheWallet() {
        val user = user()
        val sc = cart(item() to 1)
        sc.applyPromo("type" to "gift", "isRedeemAllowed" to true, "amount" to 3.0)
        // A redeemable gift adds to the wallet instead of reducing the cart: a toast confirms it
        // and the server's creditKWD becomes 3.0.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Your account has been credited with 3.000 KWD" }
        assertEquals(3.0, user.fetch().getDouble("creditKWD"), 0.0)
    }

    @Test
    fun theAddressIsAddedByTypeOrItsPinMoved() {
        user()
        // With no selected address, picking a type opens the map to add a new address of type
        // apartment.
        val sc = cart(item() to 1, address = false)
        Places.pick(1)
        val map = nextStarted(sc)!!
        assertEquals(listOf(MapActivity::class.java.name, "apartment", true, "29.3"), listOf(map.component?.className,
            map.getStringExtra("TYPE"), map.getBooleanExtra("ADD_ADDRESS", false), map.getStringExtra("LAT")))

        val address = Places.address(area)
        AppConfig.setSelectedAddress(address)
        Places.tap(sc.findViewById(R.id.ll_select_address))
        val pin = nextStarted(sc)!!
        // With an address selected, its row opens the map at that address's latitude.
        assertEquals("29.301", pin.getStringExtra("LAT"))
        // The moved pin comes back as an activity result, and the address's stored location is
        // polled until it matches.
        shadowOf(sc).receiveResult(pin, Activity.RESULT_OK, Intent().putExtra("LAT", 29.305).putExtra("LONG", 48.005))
        idleUntil { ParseQuery.getQuery<ParseObject>("Address").get(address.objectId).getParseGeoPoint("location")!!.latitude == 29.305 }
    }

    @Test
    fun theTermsOpenTheConfiguredPage() {
        user()
        val sc = cart(item() to 1)
        sc.findViewById<View>(R.id.tv_terms).performClick()
        idleUntil { shadowOf(sc).peekNextStartedActivity() != null }
        // The terms page is opened with the current language as its lang parameter.
        assertEquals(Uri.parse("http://127.0.0.1:1337/terms.html?lang=en"), nextStarted(sc)!!.data)
    }

    @Test
    fun aCashOrderIsPlacedWithItsItemsAndHomeOpens() {
        val user = user()
        val wax = item(price = 2.0)
        val sc = cart(wax to 3)
        // The payment boxes show only after their options have loaded.
        idleUntil { sc.findViewById<View>(R.id.checkBoxCash).visibility == View.VISIBLE }
        sc.findViewById<View>(R.id.checkBoxCash).performClick()
        Places.tap(sc.findViewById(R.id.cv_place_order))
        Places.confirm()
        idleUntil { shadowOf(sc).peekNextStartedActivity() != null }
        // Home is opened with FROM set to "CHECKOUT".
        assertEquals("CHECKOUT", nextStarted(sc)!!.getStringExtra("FROM"))
        val order = storeOrder(user)
        // 3 × 2.0 gives a price of 6.0; the delivery charge is 1.0, payment is "cod", and the
        // selected address is linked.
        assertEquals(listOf("confirmed", "cod", 6.0, 1.0, AppConfig.getAddress()!!.objectId), listOf(order.getString("status"),
            order.getString("paymentMethod"), order.getDouble("price"), order.getDouble("deliveryCharge"), order.getParseObject("addressObj")!!.objectId))
        val line = orderItems(order).single()
        // Each cart line becomes one StoreOrderItem with its quantity.
        assertEquals(listOf(wax.objectId, 3), listOf(line.getParseObject("storeItemObj")!!.objectId, line.getInt("quantity")))
    }

    @Test
    fun enoughCreditPaysTheWholeOrder() {
        val user = user(credit = 20.0)
        val sc = cart(item(price = 4.0) to 1)
        idleUntil { sc.findViewById<View>(R.id.checkBoxCredit).visibility == View.VISIBLE }
        sc.findViewById<View>(R.id.checkBoxCredit).performClick()
        Places.tap(sc.findViewById(R.id.cv_place_order))
        Places.confirm()
        idleUntil { shadowOf(sc).peekNextStartedActivity() != null }
        assertEquals("credit", storeOrder(user).getString("paymentMethod"))
        // 20.0 − (4.0 + 1.0 delivery) = 15.0 credit left.
        assertEquals(15.0, user.fetch().getDouble("creditKWD"), 0.0)
    }

    @Test
    fun theRestAfterCreditIsPaidOnTheGatewayPage() {
        val user = user(credit = 2.0)
        val sc = cart(item(price = 4.0) to 1)
        idleUntil { sc.findViewById<View>(R.id.checkBoxCredit).visibility == View.VISIBLE }
        sc.findViewById<View>(R.id.checkBoxCredit).performClick()
        Places.tap(sc.findViewById(R.id.cv_place_order))
        idleUntil { shadowOf(sc).peekNextStartedActivity() != null }
        val page = nextStarted(sc)!!
        assertEquals(KnetActivity::class.java.name, page.component?.className)
        // 4.0 + 1.0 − 2.0 of credit leaves 3.000, which is sent to the gateway page with three
        // decimals.
        assertEquals("3.000", Uri.parse(page.getStringExtra("URL")).getQueryParameter("amount"))
        // The ID returned by the gateway page is stored as the order's transactionId.
        shadowOf(sc).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("ID", "pay42"))
        idleUntil { shadowOf(sc).peekNextStartedActivity() != null }
        val order = storeOrder(user)
        assertEquals(listOf("card", "pay42", true), listOf(order.getString("paymentMethod"), order.getString("transactionId"), order.getBoolean("isPaid")))
        // All the credit is used; the balance is updated asynchronously, hence the polling.
        idleUntil { user.fetch().getDouble("creditKWD") == 0.0 }
        // The orderId parameter of the gateway URL is the id of a Transactions row, which must
        // reach "success".
        val transaction = ParseQuery.getQuery<ParseObject>("Transactions").get(Uri.parse(page.getStringExtra("URL")).getQueryParameter("orderId"))
        idleUntil { transaction.fetch<ParseObject>().getString("status") == "success" }
    }

    @Test
    fun aConfigThatCannotBeFetchedAtPaymentClosesTheProgressWithAMessage() {
        user(credit = 2.0)
        val sc = cart(item(price = 4.0) to 1)
        idleUntil { sc.findViewById<View>(R.id.checkBoxCredit).visibility == View.VISIBLE }
        // The session ends on the server (signed out elsewhere), so the config request is refused.
        (URL("http://127.0.0.1:1337/parse/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("X-Parse-Application-Id", "dorvetia")
            setRequestProperty("X-Parse-Client-Key", "dorvetia-client")
            setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().sessionToken)
            // A 200 response means the server ended the session, so later requests made with it
            // are refused.
            assertEquals(200, responseCode)
        }
        // Both the credit path and the card path fetch the config; each must show a toast and
        // close its progress dialog.
        for (box in listOf(R.id.checkBoxCredit, R.id.checkBoxCC)) {
            sc.findViewById<View>(box).performClick()
            val toasts = ShadowToast.shownToastCount()
            Places.tap(sc.findViewById(R.id.cv_place_order))
            idleUntil { ShadowToast.shownToastCount() > toasts }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    private fun delivered(user: ParseUser): StoreOrderDetailActivity {
        // Fixture: 2 × 4.0 at 0.25 off makes 6.0, plus 1.0 delivery; clientRating 0 leaves the
        // order unrated.
        val wax = item(price = 4.0, discount = 0.25)
        val order = Backend.save("StoreOrder", "userObj" to user, "status" to "delivered", "price" to 6.0, "deliveryCharge" to 1.0,
            "paymentMethod" to "cod", "placedAt" to Date(), "dayDate" to Date(System.currentTimeMillis() + 2 * 86400000),
            "addressObj" to Places.address(area), "clientRating" to 0)
        Backend.save("StoreOrderItem", "storeOrderObj" to order, "storeItemObj" to wax, "quantity" to 2, "price" to 4.0, "discount" to 0.25)
        return start(StoreOrderDetailActivity::class.java, intent(StoreOrderDetailActivity::class.java).putExtra("ORDER", order)).get()
    }

    @Test
    fun aStoreOrderShowsItsStatusItemsTotalsAndAddressOnTheMap() {
        val so = delivered(user())
        // 6.0 + 1.0 is shown as a 7.000 total, and "cod" is shown as "Cash".
        assertEquals(listOf("Delivered", "7.000 KWD", "Cash"), listOf(so.text(R.id.textViewDeliveryStatus), so.text(R.id.textViewTotal), so.text(R.id.textViewPaymentType)))
        // The line price is 2 × 3.0 = 6.000.
        assertEquals("6.000 KWD", so.row(R.id.recyclerViewStoreCart, 0).findViewById<TextView>(R.id.textViewOrderItemPrice).text.toString())
        idleUntil { so.text(R.id.textViewLocation).isNotEmpty() }
        Places.tap(so.findViewById(R.id.layoutLocation))
        val map = nextStarted(so)!!
        // The map is opened to navigate to the address, with its latitude as a string.
        assertEquals(listOf(MapActivity::class.java.name, true, "29.301"), listOf(map.component?.className, map.getBooleanExtra("NAVIGATE", false), map.getStringExtra("LAT")))
    }

    @Test
    fun aDeliveredOrderIsRatedOnceWithAStarAndItsItemsGetOpinions() {
        val so = delivered(user())
        so.findViewById<View>(R.id.buttonRate).performClick()
        // Rating with no stars selected is refused with a toast.
        assertEquals(so.getString(R.string.please_select_rating_before_you_proceed), ShadowToast.getTextOfLatestToast())
        so.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        so.findViewById<View>(R.id.buttonRate).performClick()
        // The comment dialog's confirm saves the rating together with the comment.
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.editTextComment).setText("Quick") }.findViewById<View>(R.id.btnConfirm).performClick()
        // The rating layout is hidden after rating, so an order can be rated only once.
        idleUntil { so.findViewById<View>(R.id.layoutRate).visibility == View.GONE }
        val order = so.order.fetch<ParseObject>()
        assertEquals(listOf(4, "Quick"), listOf(order.getInt("clientRating"), order.getString("clientRatingComment")))

        val row = so.row(R.id.recyclerViewStoreCart, 0)
        row.findViewById<EditText>(R.id.editTextOrderItemOpinion).setText("Smells good")
        row.findViewById<View>(R.id.buttonOrderItemOpinion).performClick()
        // The opinion appears on the row and is saved on the StoreOrderItem.
        idleUntil { so.row(R.id.recyclerViewStoreCart, 0).findViewById<TextView>(R.id.textViewOrderItemOpinion).text.toString() == "Smells good" }
        assertEquals("Smells good", orderItems(order).single().getString("opinion"))
    }

    @Test
    fun inArabicTheAddressMapIsAskedForWithLatinCoordinates() {
        val user = user()
        AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.languageKey(), "ar")
        Picasso.get().isLoggingEnabled = true
        val so = delivered(user)
        idleUntil { so.text(R.id.textViewLocation).isNotEmpty() }
        // Even with Arabic chosen, the map image request logged by Picasso uses Latin digits and
        // six decimals.
        assertTrue(ShadowLog.getLogsForTag("Picasso").any { it.msg.contains("center=29.301000,48.001000&") })
    }
}
