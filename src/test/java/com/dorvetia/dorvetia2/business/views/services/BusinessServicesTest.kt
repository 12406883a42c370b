/*
 * Exercises the business owner's service screens under Robolectric against the test backend:
 * picking a category, adding offers, the item, title and description editors, and the add-on list
 * and editor. Each test saves its data through Backend and starts every activity with the intent
 * the previous screen fired. It then checks both the views and what Parse stored. Editors are
 * opened from a screen, driven, and their result intent is fed back with receiveResult in that
 * order, so the calling screen sees what a real return would bring.
 */
package com.dorvetia.dorvetia2.business.views.services

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.confirm
import com.dorvetia.dorvetia2.business.views.loaded
import com.dorvetia.dorvetia2.business.views.owner
import com.dorvetia.dorvetia2.business.views.row
import com.dorvetia.dorvetia2.business.views.rowWith
import com.dorvetia.dorvetia2.business.views.services.add.BusinessAddServiceActivity
import com.dorvetia.dorvetia2.business.views.services.additionaldescription.BusinessAdditionalDescriptionActivity
import com.dorvetia.dorvetia2.business.views.services.addons.BusinessAddOnsActivity
import com.dorvetia.dorvetia2.business.views.services.addons.add.BusinessAddAdOnsActivity
import com.dorvetia.dorvetia2.business.views.services.category.BusinessServicesActivity
import com.dorvetia.dorvetia2.business.views.services.customtitle.BusinessCustomTitleActivity
import com.dorvetia.dorvetia2.business.views.services.items.BusinessAddServicesItemsActivity
import com.dorvetia.dorvetia2.business.views.tapMenu
import com.dorvetia.dorvetia2.business.views.unique
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BusinessServicesTest : AppTest() {

    /**
     * Gives the category a unique English title so rowWith finds its row among those left by other
     * tests; maxOffers caps how many offers the owner may add.
     */
    private fun category(maxOffers: Int) =
        Backend.save("ServiceCategory", "titleEn" to unique("Wash "), "titleAr" to "غسيل", "maxOffers" to maxOffers)

    /**
     * Starts the offers screen the way its category list would, with the category under
     * "CATEGORY", and waits for the list to load before returning.
     */
    private fun offersScreen(category: ParseObject): BusinessAddServiceActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BusinessAddServiceActivity::class.java).putExtra("CATEGORY", category)
        val screen = start(BusinessAddServiceActivity::class.java, intent).get()
        loaded(screen.list())
        return screen
    }

    private fun Activity.list(): RecyclerView = findViewById(R.id.recyclerViewAddService)

    /** Opens the editor from the offer's row, lets it act, and hands its result back to the offers screen. */
    private fun BusinessAddServiceActivity.edit(rowId: Int, editor: (Intent) -> Activity) {
        list().row(1).findViewById<View>(rowId).performClick()
        val request = nextStarted(this)!!
        // The editor is told the offer's position 0 so its result can be applied to that offer;
        // row(1) is that offer's body, while row(0) holds its title and delete views, as the later
        // checks read them.
        assertEquals(0, request.getIntExtra("POS", -1))
        val done = editor(request)
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        // Delivering the editor's result intent is what updates the offers screen; without it, the
        // row checks would still see the old values.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, shadowOf(done).resultIntent)
    }

    @Test
    fun ownerAddsAnOfferWithPricesPerVehicleTypeThatTheBookingReads() {
        val company = owner()
        val category = category(1)
        val categories = start(BusinessServicesActivity::class.java).get()
        val list = categories.findViewById<RecyclerView>(R.id.recyclerViewCategory)
        loaded(list)
        // Tapping the category fires the intent that opens its offers screen, and nextStarted
        // takes that intent so the screen gets exactly what the list passed.
        list.rowWith(category.getString("titleEn")!!).performClick()
        val screen = start(BusinessAddServiceActivity::class.java, nextStarted(categories)).get()
        loaded(screen.list())

        // Adds one empty offer row; because maxOffers is 1, the add action must then be hidden.
        screen.tapMenu(R.id.toolbarBusiness, R.id.action_add)
        // one offer is the category's maximum
        assertFalse(screen.findViewById<Toolbar>(R.id.toolbarBusiness).menu.findItem(R.id.action_add).isVisible)
        val offerRow = screen.list().row(1)
        offerRow.findViewById<EditText>(R.id.editTextPriceSedan).setText("3.5")
        offerRow.findViewById<EditText>(R.id.editTextPriceSuv).setText("5")
        // Only the sedan and SUV prices are filled in, and the stored offer ends up with no
        // priceCuv field at all rather than a zero.
        offerRow.findViewById<View>(R.id.buttonOfferSave).performClick()
        // The save asks for confirmation first; the screen finishes and shows the success toast
        // only after it is confirmed.
        confirm()
        idleUntil { screen.isFinishing }
        assertEquals(screen.getString(R.string.service_added_successfully), ShadowToast.getTextOfLatestToast())

        val offer = ParseQuery.getQuery<ParseObject>("Offer").whereEqualTo("companyObj", company)
            .whereEqualTo("ServiceCategoryObj", category).include("ServiceCategoryObj").first
        assertEquals(3.5, offer.getDouble("priceSedan"), 0.0)
        assertFalse(offer.has("priceCuv"))
        // serializeItems reads the price for the selected vehicle's type, so an SUV is selected
        // first; the second ###-field of the first item is then the SUV price, 5.0.
        AppConfig.setSelectedVehicle(ParseObject("Vehicle").apply { put("vehicleType", "suv") })
        assertEquals("5.0", DorvetiaUtils.serializeItems(offer)!![0].split("###")[1])
    }

    @Test
    fun offerItemsTitleAndDescriptionAreSavedAndShownThenTheOfferIsDeleted() {
        val company = owner()
        val category = category(1)
        // One existing offer with a sedan price, so the screen opens with a single offer; foam is
        // the item the test will include.
        Backend.save("Offer", "companyObj" to company, "ServiceCategoryObj" to category, "priceSedan" to 2.0)
        val foam = Backend.save("ServiceItem", "titleEn" to unique("Foam "), "titleAr" to "رغوة")
        val screen = offersScreen(category)

        screen.edit(R.id.textViewOfferItems) { request ->
            val items = start(BusinessAddServicesItemsActivity::class.java, request).get()
            val list = items.findViewById<RecyclerView>(R.id.recyclerViewServiceItems)
            loaded(list)
            // The tap selects the item, and the list is allowed to settle again before Save reads
            // the choice.
            list.rowWith(foam.getString("titleEn")!!).performClick()
            loaded(list)
            items.findViewById<View>(R.id.buttonSave).performClick()
            items
        }
        screen.edit(R.id.textViewOfferCustomTitle) { request ->
            val title = start(BusinessCustomTitleActivity::class.java, request).get()
            title.findViewById<EditText>(R.id.editTextTitleEnglish).setText("Gold wash")
            title.findViewById<EditText>(R.id.editTextTitleArabic).setText("غسيل ذهبي")
            title.findViewById<View>(R.id.buttonSave).performClick()
            // The title and description editors save to the backend before finishing, so the test
            // waits for isFinishing before edit checks the result code.
            idleUntil { title.isFinishing }
            title
        }
        screen.edit(R.id.textViewOfferDescription) { request ->
            val description = start(BusinessAdditionalDescriptionActivity::class.java, request).get()
            description.findViewById<EditText>(R.id.editTextAdditionalDescriptionEnglish).setText("Inside and out")
            description.findViewById<View>(R.id.textViewSave).performClick()
            idleUntil { description.isFinishing }
            description
        }

        val row = screen.list().row(1)
        // The offer's body row names the chosen item through the business_offer_items string, and
        // the title row shows the custom English title.
        assertEquals(screen.getString(R.string.business_offer_items, foam.getString("titleEn")), row.findViewById<TextView>(R.id.textViewOfferItems).text.toString())
        assertEquals("Gold wash", screen.list().row(0).findViewById<TextView>(R.id.textViewOfferTitle).text.toString())
        val offer = ParseQuery.getQuery<ParseObject>("Offer").whereEqualTo("companyObj", company).first
        // includedItems stores the object ids of the items, not their titles.
        assertEquals(listOf(foam.objectId), offer.getList<String>("includedItems"))
        assertEquals("غسيل ذهبي", offer.getString("titleAr"))
        assertEquals("Inside and out", offer.getString("details"))

        // deleted: marked, and left out of the company's offers
        screen.list().row(0).findViewById<View>(R.id.textViewOfferDelete).performClick()
        confirm()
        idleUntil { screen.isFinishing }
        assertEquals(screen.getString(R.string.service_deleted_successfully), ShadowToast.getTextOfLatestToast())
        // Deletion only sets isDeleted on the stored offer, which can still be fetched by id.
        assertTrue(ParseQuery.getQuery<ParseObject>("Offer").get(offer.objectId).getBoolean("isDeleted"))
        // A freshly started screen loads from the backend again, so a count of 0 shows that
        // deleted offers are filtered out, not that a cached list is stale.
        assertEquals(0, offersScreen(category).list().adapter!!.itemCount)
    }

    @Test
    fun offerEditorsTellAFailedSaveAndStayOpen() {
        val company = owner()
        // The offer has no category, and the editors here are started directly with "OFFER" rather
        // than from an offers screen.
        val offer = Backend.save("Offer", "companyObj" to company)
        val foam = Backend.save("ServiceItem", "titleEn" to unique("Foam "), "titleAr" to "رغوة")
        // removed meanwhile (say, from another phone): every save of it fails
        ParseObject.createWithoutData("Offer", offer.objectId).delete()
        // Starts the given editor type with only the already deleted offer under "OFFER".
        fun <T : Activity> editor(type: Class<T>) =
            start(type, Intent(RuntimeEnvironment.getApplication(), type).putExtra("OFFER", offer)).get()
        val title = editor(BusinessCustomTitleActivity::class.java)
        title.findViewById<View>(R.id.buttonSave).performClick()
        // Each failed save shows one toast, so the count rising by one per editor tells the
        // failures apart without relying on their text.
        idleUntil { ShadowToast.shownToastCount() == 1 }
        val description = editor(BusinessAdditionalDescriptionActivity::class.java)
        description.findViewById<View>(R.id.textViewSave).performClick()
        idleUntil { ShadowToast.shownToastCount() == 2 }
        // Both editors stay open after failing, whereas a successful save finishes them.
        assertFalse(title.isFinishing || description.isFinishing)
        val items = editor(BusinessAddServicesItemsActivity::class.java)
        val list = items.findViewById<RecyclerView>(R.id.recyclerViewServiceItems)
        loaded(list)
        // A tap on an item alone already tries to save, and its failure is the third toast, with
        // no press of Save.
        list.rowWith(foam.getString("titleEn")!!).performClick()
        idleUntil { ShadowToast.shownToastCount() == 3 }
    }

    /**
     * Opens the add-ons screen for an offer with POS 1, which the screen hands back in its result
     * when closed.
     */
    private fun addOnsScreen(offer: ParseObject): BusinessAddOnsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BusinessAddOnsActivity::class.java)
            .putExtra("OFFER", offer).putExtra("POS", 1)
        val screen = start(BusinessAddOnsActivity::class.java, intent).get()
        loaded(screen.addOns())
        return screen
    }

    private fun BusinessAddOnsActivity.addOns(): RecyclerView = findViewById(R.id.recyclerViewAddOns)

    // The extras the wash screen lists for the offer.
    private fun washExtras(offer: ParseObject) =
        ParseQuery.getQuery<ParseObject>("Extra").whereContainedIn("offerObjectId", listOf(offer.objectId)).find().map { it.objectId }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun ownerLinksUnlinksAndDeletesAnAddOnOfAnOffer() {
        val company = owner()
        val offer = Backend.save("Offer", "companyObj" to company)
        // The add-on already lists another offer id, "other", so linking must add this offer's id
        // beside it and unlinking must leave "other" in place.
        val wax = Backend.save("Extra", "companyObj" to company, "titleEn" to unique("Wax "), "titleAr" to "شمع", "offerObjectId" to listOf("other"))
        val screen = addOnsScreen(offer)
        val title = wax.getString("titleEn")!!

        // The first tap links the add-on by adding the offer's id to offerObjectId, and the second
        // tap removes only that id.
        screen.addOns().rowWith(title).performClick()
        idleUntil { washExtras(offer) == listOf(wax.objectId) }
        screen.addOns().rowWith(title).performClick()
        idleUntil { washExtras(offer).isEmpty() }
        assertEquals(listOf("other"), ParseQuery.getQuery<ParseObject>("Extra").get(wax.objectId).getList<String>("offerObjectId"))

        (screen.addOns().rowWith(title).parent as ViewGroup).findViewById<View>(R.id.textViewAddOnDelete).performClick()
        // Confirming the delete removes the Extra from the backend, not just its link, and the
        // list reloads empty.
        confirm()
        loaded(screen.addOns())
        assertEquals(0, screen.addOns().adapter!!.itemCount)
        assertEquals(0, ParseQuery.getQuery<ParseObject>("Extra").whereEqualTo("objectId", wax.objectId).count())

        // Going back returns RESULT_OK with the POS the screen was started with, so the caller can
        // tell which offer's add-ons changed.
        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, shadowOf(screen).resultIntent.getIntExtra("POS", -1))
    }

    @Test
    fun ownerCreatesAnAddOnWithDefaultsThenEditsIt() {
        val company = owner()
        val screen = addOnsScreen(Backend.save("Offer", "companyObj" to company))
        // The add action opens the editor without an ADD_ON extra, so the editor creates a new
        // add-on.
        screen.tapMenu(R.id.toolbar, R.id.action_add_service)
        val request = nextStarted(screen)!!
        assertEquals(false, request.hasExtra("ADD_ON"))
        val editor = start(BusinessAddAdOnsActivity::class.java, request).get()

        // Saving without a title only shows the enter_add_on_title toast and keeps the editor
        // open.
        editor.tapMenu(R.id.toolbar, R.id.action_save)
        assertEquals(editor.getString(R.string.enter_add_on_title), ShadowToast.getTextOfLatestToast())
        editor.type(R.id.editTextAddOnTitleEn, "Polish")
        editor.type(R.id.editTextAddOnTitleAr, "تلميع")
        // Only the titles, quantity and sedan price are typed. The saved add-on takes its company
        // from the signed-in owner, maxQuantity 2 from the quantity field, and commission 0.2,
        // isEnabled true and priceSuv 0 as defaults.
        editor.type(R.id.editTextQty, "2")
        editor.type(R.id.editTextPriceSedan, "1.5")
        editor.tapMenu(R.id.toolbar, R.id.action_save)
        idleUntil { editor.isFinishing }

        // The editor returns the saved add-on under "ADD_ON", and its objectId is used to fetch
        // the stored row.
        val saved = shadowOf(editor).resultIntent.getParcelableExtra<ParseObject>("ADD_ON")!!
        val addOn = ParseQuery.getQuery<ParseObject>("Extra").get(saved.objectId)
        assertEquals(company.objectId, addOn.getParseObject("companyObj")!!.objectId)
        assertEquals(0.2, addOn.getDouble("commission"), 0.0)
        assertEquals(true, addOn.getBoolean("isEnabled"))
        assertEquals(2, addOn.getInt("maxQuantity"))
        assertEquals(1.5, addOn.getDouble("priceSedan"), 0.0)
        assertEquals(0.0, addOn.getDouble("priceSuv"), 0.0)

        // Feeding that result back makes the add-ons screen reload, after which the new add-on's
        // row can be found by its title.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        loaded(screen.addOns())
        (screen.addOns().rowWith("Polish").parent as ViewGroup).findViewById<View>(R.id.textViewAddOnEdit).performClick()
        // The edit tap opens the editor with the existing add-on filled in, so saving updates the
        // same Extra instead of creating another.
        val again = start(BusinessAddAdOnsActivity::class.java, nextStarted(screen)).get()
        assertEquals("1.5", again.findViewById<EditText>(R.id.editTextPriceSedan).text.toString())
        again.type(R.id.editTextAddOnTitleEn, "Hand polish")
        again.tapMenu(R.id.toolbar, R.id.action_save)
        idleUntil { again.isFinishing }
        assertEquals("Hand polish", ParseQuery.getQuery<ParseObject>("Extra").get(addOn.objectId).getString("titleEn"))
    }
}
