/*
 * Tests the customer's booking path. It covers how BookingPresenter filters, prices, sorts and
 * groups offers, and the filter, category and vehicle screens whose results go back to
 * HomeActivity. It also covers WashDetailActivity's continue button, which leads to mobile-number
 * entry, ReorderActivity or CheckoutActivity. The presenter test uses unsaved local ParseObjects,
 * while the others create data on the backend through Backend and Shop and pass each child
 * activity's result to its caller with receiveResult. Bookings are made for tomorrow, and
 * CheckoutActivity keeps its cart and offers in shared companion lists that a test clears before
 * relying on them.
 */
package com.dorvetia.dorvetia2.fragments.booking

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dorvetia.dorvetia2.*
import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.dashboard.filter.FilterActivity
import com.dorvetia.dorvetia2.views.dashboard.selectcategory.SelectCategoryActivity
import com.dorvetia.dorvetia2.views.dashboard.selectvehicletype.SelectVehicleTypeActivity
import com.dorvetia.dorvetia2.views.dashboard.washdetail.WashDetailActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.reorder.ReorderActivity
import com.dorvetia.dorvetia2.views.selectboatsize.SelectBoatSizeActivity
import com.parse.ParseObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BookingTest : AppTest() {

    /**
     * Bookings go to tomorrow, which always lies ahead of now.
     */
    private val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time
    /**
     * Locale.ENGLISH keeps the digits Latin whatever the default locale, matching the "DATE" extra
     * that checkout reads back.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(tomorrow)

    /**
     * Builds an unsaved object with its objectId already set, so the presenter can run without the
     * backend.
     */
    private fun local(className: String, id: String, vararg fields: Pair<String, Any>) =
        ParseObject(className).apply { objectId = id; fields.forEach { (k, v) -> put(k, v) } }

    @Test
    fun offersAreFilteredSortedAndGroupedByTheRules() {
        AppConfig.setSelectedArea(local("Area", "area"))
        val wash = local("ServiceCategory", "wash")
        val polish = local("ServiceCategory", "polish")
        val popular = local("Company", "popular", "totalRatings" to 50, "ratings" to 3.0)
        // This company charges in the selected area, since its "chargesAreas" holds the area's id,
        // and its extraCharge of 3 is added to the offer's price.
        val charging = local("Company", "charging", "totalRatings" to 5, "ratings" to 5.0, "chargesAreas" to listOf("area"), "extraCharge" to 3.0)
        val fee = local("Offer", "fee", "companyObj" to charging, "ServiceCategoryObj" to wash, "priceSedan" to 6.0, "includedItems" to listOf("wax", "vacuum"))
        val offers = listOf<Any>(
            local("Offer", "half", "companyObj" to popular, "ServiceCategoryObj" to wash, "priceSedan" to 10.0, "discount" to 0.5, "includedItems" to listOf("wax")),
            local("Offer", "plain", "companyObj" to popular, "ServiceCategoryObj" to polish, "priceSedan" to 8.0), fee)
        fun ids(sort: String, category: ParseObject? = null, categories: List<String> = emptyList(), items: List<String> = emptyList()) =
            BookingPresenter.arrange(offers, "sedan", category, sort, categories, items).joinToString(" ") { (it as ParseObject).objectId }
        // 10 less half = 5, then 8; 6 plus the area's charge of 3 = 9.
        assertEquals(9.0, BookingPresenter.price(fee, "sedan"), 1e-9)
        // Prices are half 5 and fee 9; the charging company is rated 5.0 against 3.0, but the
        // popular one has 50 ratings against 5; only half has a discount. Every sort keeps the
        // wash offers together ahead of polish.
        mapOf("low_to_high" to "half fee", "high_to_low" to "fee half", "rating" to "fee half", "popularity" to "half fee", "discount" to "half fee")
            .forEach { (sort, order) -> assertEquals(sort, "wash $order polish plain", ids(sort)) }
        // A chosen category and the category filter both narrow the list to polish and its one
        // offer.
        assertEquals("polish plain", ids("popularity", polish))
        assertEquals("polish plain", ids("popularity", categories = listOf("polish")))
        // Every listed item must be included: half has only wax, so fee alone passes.
        assertEquals("wash fee", ids("popularity", items = listOf("vacuum", "wax")))
        // A chosen category outside the filtered categories leaves nothing.
        assertEquals("", ids("popularity", polish, listOf("wash")))
    }

    @Test
    fun filterScreenSortsAndNarrowsTheOffers() {
        Backend.user()
        val category = Shop.category("detailsEn" to "Outside and in")
        val title = category.getString("titleEn")!!
        val dear = Shop.offer(Shop.company(), category, "priceSedan" to 20.0).getString("title")
        val cheap = Shop.offer(Shop.company(), category, "priceSedan" to 5.0).getString("title")
        val home = start(HomeActivity::class.java).get()
        home.tap(home.getString(R.string.booking_filter))
        val request = nextStarted(home)!!
        val filter = start(FilterActivity::class.java, request).get()
        // The filter list loads from the backend, so the test scrolls until the category row
        // exists.
        idleUntil { filter.scrollTo(R.id.recyclerViewFilter, title) }
        (filter.textView(title)!!.parent as View).findViewById<View>(R.id.imageViewRowAction).performClick()
        // The row's action icon shows the category's details in a dialog.
        assertEquals("Outside and in", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewDescription).text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDone).performClick()
        filter.tap(title)
        filter.scrollTo(R.id.recyclerViewFilter, filter.getString(R.string.low_to_high))
        filter.tap(filter.getString(R.string.low_to_high))
        filter.tap(filter.getString(R.string.filter_apply))
        // The result carries the chosen category ids under "CATEGORIES".
        assertEquals(listOf(category.objectId), shadowOf(filter).resultIntent.getStringArrayListExtra("CATEGORIES"))
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        settle()
        val shown = home.findViewById<View>(R.id.recyclerViewBooking).allViews().mapNotNull { (it as? TextView)?.text?.toString() }
        // Home shows the category header, then its offers cheapest first: 5 before 20.
        assertEquals(listOf(title, cheap, dear), shown.filter { it in listOf(title, cheap, dear) })
    }

    @Test
    fun clearAllPutsTheSortBackAlsoForTheNextChoice() {
        Backend.user()
        val title = Shop.category().getString("titleEn")!!
        // The screen opens with a non-default sort already set, as home would pass it.
        val filter = start(FilterActivity::class.java, Intent().putExtra(FilterActivity.INTENT_KEY_SORT, "low_to_high")
            .putExtra(FilterActivity.INTENT_KEY_CATEGORIES, arrayListOf<String>()).putExtra(FilterActivity.INTENT_KEY_ITEM, arrayListOf<String>())).get()
        idleUntil { filter.scrollTo(R.id.recyclerViewFilter, title) }
        filter.findViewById<View>(R.id.btnClearAll).performClick()
        filter.scrollTo(R.id.recyclerViewFilter, title)
        filter.tap(title)
        // After clear all, the sort is "popularity" again and stays so through the next choice.
        assertEquals("popularity", filter.sortType)
    }

    @Test
    fun categoryIsTheDefaultOneUntilAnotherIsChosen() {
        Backend.user()
        val company = Shop.company()
        val defaultCategory = Shop.category("isDefault" to true)
        val default = defaultCategory.getString("titleEn")!!
        val other = Shop.category()
        Shop.offer(company, defaultCategory, "priceSedan" to 4.0)
        Shop.offer(company, other, "priceSedan" to 4.0)
        try {
            val home = start(HomeActivity::class.java).get()
            // Before any choice, home labels the booking with the default category.
            idleUntil { home.textView(default) != null }
            home.tap(default)
            val request = nextStarted(home)!!
            val select = start(SelectCategoryActivity::class.java, request).get()
            idleUntil { select.scrollTo(R.id.recyclerViewCategory, other.getString("titleEn")!!) }
            select.tap(other.getString("titleEn")!!)
            shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(select).resultIntent)
            settle()
            // The chosen category replaces the default in home's label.
            assertNotNull(home.textView(home.getString(R.string.booking_category, other.getString("titleEn"))))
            val all = start(SelectCategoryActivity::class.java).get()
            all.onOptionsItemSelected(RoboMenuItem(R.id.action_show_all))
            // "Show all" returns OK with no "CATEGORY" extra.
            assertTrue(shadowOf(all).resultCode == Activity.RESULT_OK && !shadowOf(all).resultIntent.hasExtra("CATEGORY"))
        } finally {
            // The shared backend keeps no default category for other tests.
            company.put("status", "closed")
            company.save()
        }
    }

    /**
     * Opens the wash detail as the booking list would: offer and company, vehicle type, start
     * hour, tomorrow's date and the reorder flag.
     */
    private fun wash(offer: ParseObject, type: String, time: Int, reorder: Boolean = false) =
        start(WashDetailActivity::class.java, Intent().putExtra("OFFER", offer).putExtra("COMPANY", offer.getParseObject("companyObj"))
            .putExtra("VEHICLE_TYPE", type).putExtra("TIME", time).putExtra("DATE", day).putExtra("REORDER", reorder)).get()

    private fun continueFrom(screen: Activity): Intent {
        screen.findViewById<View>(R.id.cardViewContinue).performClick()
        // The next screen is launched asynchronously after the click, so the test waits for it.
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        return nextStarted(screen)!!
    }

    @Test
    fun washWithAddOnsAndCompanyFeeGoesToCheckoutPricedForTheType() {
        val user = Backend.user()
        val area = Backend.save("Area")
        AppConfig.setSelectedArea(area)
        val company = Shop.company("chargesAreas" to listOf(area.objectId), "extraCharge" to 1.0)
        val offer = Shop.offer(company, Shop.category(), "priceSedan" to 10.0, "discount" to 0.1)
        val extra = Backend.save("Extra", "offerObjectId" to listOf(offer.objectId), "titleEn" to "Wax", "priceSedan" to 2.5,
            "maxQuantity" to 3, "commission" to 0.3)
        val screen = wash(offer, "sedan", 10)
        idleUntil { screen.textView("Wax") != null }
        // Two taps on "+" set the wax quantity to 2.
        repeat(2) { screen.tap("+") }
        // (10 + 1) less 10 %, and two waxes.
        assertNotNull(screen.textView("14.900 KWD"))
        // The user has no phone yet, so continue leads to mobile-number entry first.
        assertEquals(ChangeMobileActivity::class.java.name, continueFrom(screen).component?.className)
        user.put("phone", "96550000000")
        user.save()
        val checkout = continueFrom(screen)
        val cart = checkout.getParcelableExtra<ParseObject>("CART")!!
        // Each item string starts with the vehicle type and the offer's base price, separated by
        // "###".
        assertTrue(cart.getList<String>("items")!![0].startsWith("sedan###10.0###"))
        // The cart price is the base 10 plus the area charge of 1, before the discount.
        assertEquals(11.0, cart.getDouble("price"), 1e-9)
        // The extra is stored as its id, its name, an empty field, quantity 2, line total 5.0 and
        // commission 0.3.
        assertEquals(listOf("${extra.objectId}###Wax######2###5.0###0.3"), cart.getList<String>("extras"))
        assertEquals(day, checkout.getStringExtra("DATE"))
    }

    @Test
    fun reorderChoosesASlotThenChecksOut() {
        Backend.user("phone" to "96550000001")
        // With reorder set and the hour -1, continue sends an "ORDER" extra for choosing a slot
        // instead of a cart.
        val request = continueFrom(wash(Shop.offer(Shop.company(), Shop.category(), "priceSuv" to 7.0), "suv", -1, true))
        val order = request.getParcelableExtra<ParseObject>("ORDER")!!
        assertTrue(order.getList<String>("items")!![0].startsWith("suv###7.0###") && order.getBoolean("reorder"))
        val reorder = start(ReorderActivity::class.java, request).get()
        // Picks the first time offered.
        reorder.findViewById<ListView>(R.id.listViewReorderTime).performItemClick(null, 0, 0)
        reorder.findViewById<View>(R.id.buttonReorderContinue).performClick()
        val checkout = nextStarted(reorder)!!
        assertEquals(CheckoutActivity::class.java.name, checkout.component?.className)
        assertTrue(checkout.getBooleanExtra("REORDER", false))
        // Checkout gets the same item strings the reorder request carried.
        assertEquals(order.getList<String>("items"), checkout.getParcelableExtra<ParseObject>("CART")!!.getList<String>("items"))
    }

    @Test
    fun checkoutKeepsOnlyWashesTheBusinessHasCapacityFor() {
        Backend.user("phone" to "96550000002")
        // Runs once with no capacity left and once with one wash left.
        for (left in listOf(0, 1)) {
            val company = Shop.company()
            // There are 24 hourly entries, and only hours 10 and 11 hold the capacity under test.
            val capacity = ArrayList(List(24) { if (it in 10..11) left else 0 })
            var saved = false
            // Saved for tomorrow; a null error in the callback marks success.
            TimeSlotStore.save(TimeSlotsFirebase(capacity, company.objectId, tomorrow, null, ArrayList(), HashMap()), listOf(tomorrow)) { saved = it == null }
            idleUntil { saved }
            // The cart lists are shared across activities and tests, so they are emptied before
            // each round.
            CheckoutActivity.cartList.clear()
            CheckoutActivity.offerList.clear()
            // The offer's "slots" of 2 from hour 10 span exactly the two hours given capacity.
            val request = continueFrom(wash(Shop.offer(company, Shop.category(), "priceSedan" to 3.0, "slots" to 2), "sedan", 10))
            val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, request).create().get()
            // With no capacity, checkout closes; with one left, it stays open.
            idleUntil { checkout.isFinishing == (left == 0) }
            settle()
            // The cart keeps the wash only when capacity remains: 0 entries, then 1.
            assertEquals(left, CheckoutActivity.cartList.size)
        }
    }

    @Test
    fun boatIsBookedWithItsSize() {
        Backend.user()
        val home = start(HomeActivity::class.java).get()
        home.tap(home.getString(R.string.booking_vehicle, home.getString(R.string.sedan)))
        val request = nextStarted(home)!!
        val vehicles = start(SelectVehicleTypeActivity::class.java, request).get()
        idleUntil { vehicles.textView(vehicles.getString(R.string.boat)) != null }
        vehicles.tap(vehicles.getString(R.string.boat))
        // Choosing boat makes home ask for the boat's size next.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(vehicles).resultIntent)
        val sizeRequest = nextStarted(home)!!
        assertEquals(SelectBoatSizeActivity::class.java.name, sizeRequest.component?.className)
        val sizes = start(SelectBoatSizeActivity::class.java, sizeRequest).get()
        sizes.tap(sizes.getString(R.string.boat_size_medium))
        shadowOf(home).receiveResult(sizeRequest, Activity.RESULT_OK, shadowOf(sizes).resultIntent)
        settle()
        // The vehicle label then names both the boat and its size.
        assertNotNull(home.textView(home.getString(R.string.booking_vehicle_with_model, home.getString(R.string.boat),
            home.getString(R.string.boat_size_medium))))
    }
}
