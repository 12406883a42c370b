package com.dorvetia.dorvetia2.fragments.booking

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.Shop
import com.dorvetia.dorvetia2.allViews
import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.scrollTo
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.dorvetia.dorvetia2.settle
import com.dorvetia.dorvetia2.tap
import com.dorvetia.dorvetia2.textView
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BookingTest : AppTest() {

    private val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(tomorrow)

    private fun local(className: String, id: String, vararg fields: Pair<String, Any>) =
        ParseObject(className).apply { objectId = id; fields.forEach { (k, v) -> put(k, v) } }

    @Test
    fun offersAreFilteredSortedAndGroupedByTheRules() {
        val area = local("Area", "area")
        AppConfig.setSelectedArea(area)
        val wash = local("ServiceCategory", "wash")
        val polish = local("ServiceCategory", "polish")
        val popular = local("Company", "popular", "totalRatings" to 50, "ratings" to 3.0)
        val charging = local("Company", "charging", "totalRatings" to 5, "ratings" to 5.0, "chargesAreas" to listOf("area"), "extraCharge" to 3.0)
        val half = local("Offer", "half", "companyObj" to popular, "ServiceCategoryObj" to wash, "priceSedan" to 10.0, "discount" to 0.5, "includedItems" to listOf("wax"))
        val plain = local("Offer", "plain", "companyObj" to popular, "ServiceCategoryObj" to polish, "priceSedan" to 8.0)
        val fee = local("Offer", "fee", "companyObj" to charging, "ServiceCategoryObj" to wash, "priceSedan" to 6.0, "includedItems" to listOf("wax", "vacuum"))
        val offers = listOf<Any>(half, plain, fee)
        val ids = { sort: String, category: ParseObject?, categories: List<String>, items: List<String> ->
            BookingPresenter.arrange(offers, "sedan", category, sort, categories, items).map { (it as ParseObject).objectId }
        }
        // 10 less half = 5, 8, 6 plus the area's charge of 3 = 9.
        assertEquals(9.0, BookingPresenter.price(fee, "sedan"), 1e-9)
        assertEquals(listOf("wash", "half", "fee", "polish", "plain"), ids("low_to_high", null, emptyList(), emptyList()))
        assertEquals(listOf("wash", "fee", "half", "polish", "plain"), ids("high_to_low", null, emptyList(), emptyList()))
        assertEquals(listOf("wash", "fee", "half", "polish", "plain"), ids("rating", null, emptyList(), emptyList()))
        assertEquals(listOf("wash", "half", "fee", "polish", "plain"), ids("popularity", null, emptyList(), emptyList()))
        assertEquals(listOf("wash", "half", "fee", "polish", "plain"), ids("discount", null, emptyList(), emptyList()))
        assertEquals(listOf("polish", "plain"), ids("popularity", polish, emptyList(), emptyList()))
        assertEquals(listOf("polish", "plain"), ids("popularity", null, listOf("polish"), emptyList()))
        assertEquals(listOf("wash", "fee"), ids("popularity", null, emptyList(), listOf("vacuum", "wax")))
        assertEquals(emptyList<String>(), ids("popularity", polish, listOf("wash"), emptyList()))
    }

    @Test
    fun filterScreenSortsAndNarrowsTheOffers() {
        Backend.user()
        val category = Shop.category()
        val company = Shop.company()
        val dear = Shop.offer(company, category, "priceSedan" to 20.0)
        val cheap = Shop.offer(company, category, "priceSedan" to 5.0)
        val home = start(HomeActivity::class.java).get()
        home.tap(home.getString(R.string.booking_filter))
        val request = nextStarted(home)!!
        assertEquals("popularity", request.getStringExtra(FilterActivity.INTENT_KEY_SORT))
        val filter = start(FilterActivity::class.java, request).get()
        idleUntil { filter.scrollTo(R.id.recyclerViewFilter, category.getString("titleEn")!!) }
        filter.tap(category.getString("titleEn")!!)
        filter.findViewById<RecyclerView>(R.id.recyclerViewFilter).scrollToPosition(0)
        filter.tap(filter.getString(R.string.low_to_high))
        filter.tap(filter.getString(R.string.filter_apply))
        val result = shadowOf(filter).resultIntent
        assertEquals(listOf(category.objectId), result.getStringArrayListExtra(FilterActivity.INTENT_KEY_CATEGORIES))
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result)
        settle()
        val shown = home.findViewById<RecyclerView>(R.id.recyclerViewBooking).allViews().mapNotNull {
            (it as? android.widget.TextView)?.text?.toString()
        }.filter { it == dear.getString("title") || it == cheap.getString("title") || it == category.getString("titleEn") }
        assertEquals(listOf(category.getString("titleEn"), cheap.getString("title"), dear.getString("title")), shown)
    }

    @Test
    fun categoryIsTheDefaultOneUntilAnotherIsChosen() {
        Backend.user()
        val company = Shop.company()
        val default = Shop.category("isDefault" to true)
        val other = Shop.category()
        Shop.offer(company, default, "priceSedan" to 4.0)
        Shop.offer(company, other, "priceSedan" to 4.0)
        try {
            val home = start(HomeActivity::class.java).get()
            idleUntil { home.textView(default.getString("titleEn")!!) != null }
            home.tap(default.getString("titleEn")!!)
            val request = nextStarted(home)!!
            val select = start(SelectCategoryActivity::class.java, request).get()
            idleUntil { select.scrollTo(R.id.recyclerViewCategory, other.getString("titleEn")!!) }
            select.tap(other.getString("titleEn")!!)
            assertEquals(other.objectId, shadowOf(select).resultIntent.getParcelableExtra<ParseObject>("CATEGORY")!!.objectId)
            shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(select).resultIntent)
            settle()
            assertTrue(home.textView(home.getString(R.string.booking_category, other.getString("titleEn"))) != null)

            val all = start(SelectCategoryActivity::class.java).get()
            all.onOptionsItemSelected(RoboMenuItem(R.id.action_show_all))
            assertEquals(Activity.RESULT_OK, shadowOf(all).resultCode)
            assertFalse(shadowOf(all).resultIntent.hasExtra("CATEGORY"))
        } finally {
            // The shared backend keeps no default category for other tests.
            company.put("status", "closed")
            company.save()
        }
    }

    private fun wash(offer: ParseObject, company: ParseObject, type: String, time: Int, vararg extras: Pair<String, Any>) =
        start(WashDetailActivity::class.java, Intent().putExtra("OFFER", offer).putExtra("COMPANY", company)
            .putExtra("VEHICLE_TYPE", type).putExtra("TIME", time).putExtra("MIN", 0).putExtra("DATE", day)
            .apply { extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, v.toString()) } }).get()

    @Test
    fun washWithAddOnsAndCompanyFeeGoesToCheckoutPricedForTheType() {
        val user = Backend.user()
        val area = Backend.save("Area")
        AppConfig.setSelectedArea(area)
        val company = Shop.company("chargesAreas" to listOf(area.objectId), "extraCharge" to 1.0)
        val offer = Shop.offer(company, Shop.category(), "priceSedan" to 10.0, "discount" to 0.1, "slots" to 2.0)
        val extra = Backend.save("Extra", "offerObjectId" to listOf(offer.objectId), "titleEn" to "Wax", "priceSedan" to 2.5,
            "maxQuantity" to 3, "commission" to 0.3)
        val screen = wash(offer, company, "sedan", 10)
        idleUntil { screen.textView("Wax") != null }
        repeat(2) { screen.tap("+") }
        // (10 + 1) less 10 %, and two waxes.
        assertTrue(screen.textView("14.900 KWD") != null)
        screen.findViewById<android.view.View>(R.id.cardViewContinue).performClick()
        assertEquals(ChangeMobileActivity::class.java.name, nextStarted(screen)?.component?.className)

        user.put("phone", "96550000000")
        user.save()
        screen.findViewById<android.view.View>(R.id.cardViewContinue).performClick()
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val checkout = nextStarted(screen)!!
        val cart = checkout.getParcelableExtra<ParseObject>("CART")!!
        assertTrue(cart.getList<String>("items")!![0].startsWith("sedan###10.0###"))
        assertEquals(11.0, cart.getDouble("price"), 1e-9)
        assertEquals(listOf("${extra.objectId}###Wax######2###5.0###0.3"), cart.getList<String>("extras"))
        assertEquals(day, checkout.getStringExtra("DATE"))
    }

    @Test
    fun reorderChoosesASlotThenChecksOut() {
        Backend.user("phone" to "96550000001")
        val company = Shop.company()
        val offer = Shop.offer(company, Shop.category(), "priceSuv" to 7.0)
        val screen = wash(offer, company, "suv", -1, "REORDER" to true)
        settle()
        screen.findViewById<android.view.View>(R.id.cardViewContinue).performClick()
        val request = nextStarted(screen)!!
        assertEquals(ReorderActivity::class.java.name, request.component?.className)
        val order = request.getParcelableExtra<ParseObject>("ORDER")!!
        assertTrue(order.getList<String>("items")!![0].startsWith("suv###7.0###"))
        assertTrue(order.getBoolean("reorder"))
        val reorder = start(ReorderActivity::class.java, request).get()
        val hours = reorder.findViewById<ListView>(R.id.listViewReorderTime)
        hours.performItemClick(null, 0, 0)
        reorder.findViewById<android.view.View>(R.id.buttonReorderContinue).performClick()
        val checkout = nextStarted(reorder)!!
        assertEquals(CheckoutActivity::class.java.name, checkout.component?.className)
        assertTrue(checkout.getBooleanExtra("REORDER", false))
        assertEquals(order.getList<String>("items"), checkout.getParcelableExtra<ParseObject>("CART")!!.getList<String>("items"))
    }

    @Test
    fun checkoutKeepsOnlyWashesTheBusinessHasCapacityFor() {
        Backend.user("phone" to "96550000002")
        val full = Shop.company()
        val open = Shop.company()
        for ((company, left) in listOf(full to 0, open to 1)) {
            val capacity = ArrayList(List(24) { if (it in 10..11) left else 0 })
            val slots = TimeSlotsFirebase(capacity, company.objectId, tomorrow, null, ArrayList(), HashMap())
            var saved = false
            TimeSlotStore.save(slots, listOf(tomorrow)) { saved = it == null }
            idleUntil { saved }
        }
        for ((company, kept) in listOf(full to false, open to true)) {
            CheckoutActivity.cartList.clear()
            CheckoutActivity.offerList.clear()
            val offer = Shop.offer(company, Shop.category(), "priceSedan" to 3.0, "slots" to 2)
            val screen = wash(offer, company, "sedan", 10)
            screen.findViewById<android.view.View>(R.id.cardViewContinue).performClick()
            idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
            val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, nextStarted(screen)).create().get()
            idleUntil { checkout.isFinishing != kept }
            settle()
            assertEquals(kept, CheckoutActivity.cartList.size == 1)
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
        assertNull(AppConfig.getSelectedVehicle())
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(vehicles).resultIntent)
        val sizeRequest = nextStarted(home)!!
        assertEquals(SelectBoatSizeActivity::class.java.name, sizeRequest.component?.className)
        val sizes = start(SelectBoatSizeActivity::class.java, sizeRequest).get()
        sizes.tap(sizes.getString(R.string.boat_size_medium))
        assertEquals("medium", shadowOf(sizes).resultIntent.getStringExtra("SIZE"))
        shadowOf(home).receiveResult(sizeRequest, Activity.RESULT_OK, shadowOf(sizes).resultIntent)
        settle()
        assertTrue(home.textView(home.getString(R.string.booking_vehicle_with_model, home.getString(R.string.boat),
            home.getString(R.string.boat_size_medium))) != null)
    }
}
