/*
 * Tests the customer's address screens. AddAddressActivity fills, validates, saves, edits and
 * deletes an address, SavedAddressActivity lists, picks and deletes saved ones, and
 * SelectAreaActivity chooses an area or a saved address, with search. Each test starts from a
 * cleared selection and a fresh area from Places, makes a user through Backend, and reads results
 * from the result intent, the backend and the selection held by AppConfig. Lists are measured and
 * laid out by hand so their rows exist to be read and clicked. Tests that create cities and areas
 * for another country delete them afterwards.
 */
package com.dorvetia.dorvetia2.views.address

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.views.address.addaddress.AddAddressActivity
import com.dorvetia.dorvetia2.views.address.savedaddresses.SavedAddressActivity
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.selectarea.SelectAreaActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AddressTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The area every form opens with, whose name shows in the form's title.
     */
    private lateinit var area: ParseObject

    @Before
    fun data() {
        // Starts each test with no area or address selected.
        Places.clearSelection()
        area = Places.area()
    }

    /** The address form as the map opens it: the type, the area and the picked point. */
    private fun form(type: String, address: ParseObject? = null): AddAddressActivity = start(AddAddressActivity::class.java,
        Intent(app, AddAddressActivity::class.java).putExtra("TYPE", type).putExtra("AREA", area).putExtra("LAT", 29.3).putExtra("LONG", 48.0)
            .apply { if (address != null) putExtra("ADDRESS", address) }).get()

    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    private fun Activity.save(): ParseObject {
        Places.tap(findViewById(R.id.buttonSave))
        idleUntil { isFinishing }
        // The saved address comes back to the caller under "ADDRESS".
        return shadowOf(this).resultIntent.getParcelableExtra("ADDRESS")!!
    }

    /** The list's rows (laid out) and their texts. */
    private fun Activity.rows(id: Int): List<Pair<View, List<String>>> = findViewById<RecyclerView>(id).run {
        // The adapter is set only once the list's data has loaded.
        idleUntil { adapter != null }
        // A RecyclerView creates child views only in a layout pass, and the 9000-pixel height
        // leaves room for every row the tests read.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
        (0 until childCount).map { getChildAt(it) to Places.all(getChildAt(it), TextView::class.java).map { t -> t.text.toString() } }
    }

    @Test
    fun anApartmentIsSavedInItsAreaAndBecomesTheSelection() {
        val user = Backend.user()
        val form = form("apartment")
        assertEquals("(Apartment) Salmiya", form.findViewById<TextView>(R.id.textViewTitle).text)
        form.type(R.id.editTextStreet to "Main", R.id.editTextBuildingNumber to "7", R.id.editTextFloorNumber to "2")
        Places.tap(form.findViewById(R.id.buttonSave))
        // Without the apartment number, saving is refused with a toast.
        assertEquals(form.getString(R.string.all_fileds_are_mandatory), ShadowToast.getTextOfLatestToast())
        form.type(R.id.editTextApartmentNumber to "21")
        val saved = form.save()
        // Exactly one address is stored for the user, and it is the one returned.
        val stored = ParseQuery.getQuery<ParseObject>("Address").whereEqualTo("userObj", user).find().single()
        assertEquals(listOf(saved.objectId, "7", "21", area.objectId, 29.3), listOf(stored.objectId, stored.getString("buildingNumber"),
            stored.getString("apartmentNumber"), stored.getParseObject("areaObj")!!.objectId, stored.getParseGeoPoint("location")!!.latitude))
        // Saving also makes the address and its area the current selection.
        assertEquals(listOf(saved, area), listOf(AppConfig.getAddress(), AppConfig.selectedArea()))
    }

    @Test
    fun anOfficeNumberIsReadBackAndOnlyAnotherAreaEmptiesTheCart() {
        Backend.user()
        // A cart entry that should survive a save in the same area.
        CheckoutActivity.cartList.add(ParseObject("Order"))
        val office = form("office")
        // An office's number goes into the company field.
        office.type(R.id.editTextStreet to "Main", R.id.editTextBuildingNumber to "7", R.id.editTextCompany to "305")
        val address = office.save()
        // The saved area matches the selection, so the cart is kept.
        assertEquals(1, CheckoutActivity.cartList.size)
        AppConfig.setSelectedArea(Places.area("Hawally"))
        val edit = form("office", address)
        assertEquals("305", edit.findViewById<EditText>(R.id.editTextCompany).text.toString())
        edit.save()
        // The form's area now differs from the selected Hawally, so saving clears the cart.
        assertEquals(0, CheckoutActivity.cartList.size)
    }

    @Test
    fun aSavedAddressIsPickedOrDeleted() {
        Backend.user()
        val kept = Places.address(area, "addressName" to "Home")
        // Already flagged deleted, so it must not be listed.
        Places.address(area, "addressName" to "Old", "isDeleted" to true)
        val list = start(SavedAddressActivity::class.java, Intent(app, SavedAddressActivity::class.java).putExtra("FROM", "FREE_WASH")).get()
        idleUntil { list.rows(R.id.recyclerViewAddress).isNotEmpty() }
        val (row, texts) = list.rows(R.id.recyclerViewAddress).single()
        assertEquals("Home", texts[0])
        row.findViewById<View>(R.id.imageViewSavedAddressDelete).performClick()
        Places.confirm()
        idleUntil { list.rows(R.id.recyclerViewAddress).isEmpty() }
        // Deleting sets isDeleted on the record instead of removing it.
        assertEquals(true, kept.fetch<ParseObject>().getBoolean("isDeleted"))

        val other = Places.address(area)
        val pick = start(SavedAddressActivity::class.java, Intent(app, SavedAddressActivity::class.java).putExtra("FROM", "FREE_WASH")).get()
        idleUntil { pick.rows(R.id.recyclerViewAddress).isNotEmpty() }
        pick.rows(R.id.recyclerViewAddress).single().first.performClick()
        // Picking a row returns that address to the caller.
        assertEquals(other.objectId, shadowOf(pick).resultIntent.getParcelableExtra<ParseObject>("ADDRESS")!!.objectId)
    }

    @Test
    fun anAddressDeletedFromItsFormIsFlaggedAndTheFormCloses() {
        Backend.user()
        val address = Places.address(area)
        val form = form("house", address)
        form.onDelete()
        idleUntil { form.isFinishing }
        assertEquals(true, address.fetch<ParseObject>().getBoolean("isDeleted"))
    }

    @Test
    fun aNewAddressStartsFromTheSavedListAndGoesThroughTheAreaToTheMap() {
        Backend.user()
        val noPhone = start(SavedAddressActivity::class.java).get()
        shadowOf(noPhone).clickMenuItem(R.id.action_add_address)
        // A user without a phone is sent to enter one before adding an address.
        assertEquals(ChangeMobileActivity::class.java.name, nextStarted(noPhone)?.component?.className)

        Backend.user("phone" to "96599000000")
        // The area list follows the country in preferences, here "om".
        AppPreferences(app).putString(AppConfig.PrefKeys.countryKey(), "om")
        val ruwi = Places.area("Ruwi", Places.city("om"))
        val list = start(SavedAddressActivity::class.java).get()
        shadowOf(list).clickMenuItem(R.id.action_add_address)
        Places.pick(1)
        val areas = start(SelectAreaActivity::class.java, nextStarted(list)).get()
        // Clicks the row whose only text is Ruwi.
        areas.rows(R.id.recyclerViewSelectArea).first { it.second == listOf("Ruwi") }.first.performClick()
        val map = nextStarted(areas)!!
        // The map is told to add an apartment in the address flow, with latitude "29.3" as a
        // string and Ruwi as the area.
        assertEquals(listOf("apartment", "ADDRESS", true, "29.3", ruwi.objectId), listOf(map.getStringExtra("TYPE"), map.getStringExtra("FROM"),
            map.getBooleanExtra("ADD_ADDRESS", false), map.getStringExtra("LAT"), map.getParcelableExtra<ParseObject>("AREA")!!.objectId))
        // Removes the area and its city so that later area lists do not include them.
        ParseObject.deleteAll(listOf(ruwi, ruwi.getParseObject("cityObj")))
    }

    @Test
    fun theAreaOrASavedAddressIsChosenFromTheListAndItsSearch() {
        Backend.user()
        AppPreferences(app).putString(AppConfig.PrefKeys.countryKey(), "bh")
        val city = Places.city("bh")
        val zinj = Places.area("Zinj", city)
        val adliya = Places.area("Adliya", city)
        val address = Places.address(zinj)
        try {
            val areas = start(SelectAreaActivity::class.java).get()
            val names = listOf(areas.getString(R.string.saved_addresses), city.getString("cityNameEn")!!, "Adliya", "Zinj")
            // Rows from elsewhere on the shared backend are filtered out; the named rows must
            // appear in this order.
            assertEquals(names, areas.rows(R.id.recyclerViewSelectArea).map { it.second.single() }.filter { it in names })
            shadowOf(areas).clickMenuItem(R.id.action_search)
            // The search view holds exactly one text field.
            Places.all(areas.findViewById(R.id.searchView), EditText::class.java).single().setText("adl")
            val found = areas.rows(R.id.recyclerViewSelectArea)
            // Searching "adl" leaves the city and its matching area Adliya as the last two rows.
            assertEquals(names.subList(1, 3), found.map { it.second.single() }.takeLast(2))
            found.last().first.performClick()
            assertEquals(adliya.objectId, shadowOf(areas).resultIntent.getParcelableExtra<ParseObject>("AREA")!!.objectId)
            // Choosing an area also clears any selected address.
            assertEquals(listOf(adliya.objectId, null), listOf(AppConfig.selectedArea()!!.objectId, AppConfig.getAddress()))

            val again = start(SelectAreaActivity::class.java).get()
            // Row 1 is the saved address, which lies in Zinj.
            again.rows(R.id.recyclerViewSelectArea)[1].first.performClick()
            // Picking a saved address selects it and makes its area the selected area.
            assertEquals(listOf(address.objectId, zinj.objectId), listOf(AppConfig.getAddress()!!.objectId, AppConfig.selectedArea()!!.objectId))
        } finally {
            // Deletes what the test made even when an assertion fails.
            ParseObject.deleteAll(listOf(address, adliya, zinj, city))
        }
    }
}
