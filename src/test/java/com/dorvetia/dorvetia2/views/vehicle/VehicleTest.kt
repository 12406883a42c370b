/*
 * Robolectric tests of the vehicle picker and of the screens that add a vehicle. picker() opens
 * SelectVehicleTypeActivity with optional extras, and vehicle() saves Vehicle rows for a user. The
 * tests check four things. Tapping a saved vehicle returns it and makes it the AppConfig
 * selection. Deleting the selected vehicle clears that selection. Picking a bare type clears the
 * selection unless FROM is FREE_WASH. The add flow runs type, make, model, year and colour
 * screens, then passes each result back down the recorded chain. The last test checks that
 * VehicleTypeActivity returns a type and passes TIME through.
 */
package com.dorvetia.dorvetia2.views.vehicle

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.*
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.views.dashboard.selectvehicletype.SelectVehicleTypeActivity
import com.dorvetia.dorvetia2.views.vehicle.color.VehicleColorActivity
import com.dorvetia.dorvetia2.views.vehicle.makeandmodel.VehicleMakeActivity
import com.dorvetia.dorvetia2.views.vehicle.vehicletype.VehicleTypeActivity
import com.dorvetia.dorvetia2.views.vehicle.year.SelectVehicleYearActivity
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class VehicleTest : AppTest() {

    /**
     * ParseObject values are put as parcelables and any other value is cast to String, so other
     * extra types throw. The method waits until the add row is shown, so the picker has finished
     * loading.
     */
    private fun picker(vararg extras: Pair<String, Any>): SelectVehicleTypeActivity {
        val intent = Intent()
        extras.forEach { (k, v) -> if (v is ParseObject) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val screen = start(SelectVehicleTypeActivity::class.java, intent).get()
        idleUntil { screen.textView(screen.getString(R.string.select_vehicle_add)) != null }
        return screen
    }

    /**
     * The name is split at its first space; for example, "Toyota Camry" gives make Toyota and
     * model Camry. The year is always 2020, so the picker row reads "Toyota Camry, 2020".
     */
    private fun vehicle(user: ParseObject, type: String, name: String) = Backend.save("Vehicle", "userObj" to user, "vehicleType" to type,
        "make" to name.substringBefore(' '), "model" to name.substringAfter(' '), "year" to 2020)

    @Test
    fun savedVehicleIsPickedOrDeleted() {
        val user = Backend.user()
        AppConfig.setSelectedVehicle(vehicle(user, "sedan", "Toyota Camry"))
        val patrol = vehicle(user, "suv", "Nissan Patrol")
        val pick = picker()
        pick.tap("Nissan Patrol, 2020")
        // The tapped vehicle is both returned in the result intent and stored as the selection.
        assertEquals(patrol.objectId, shadowOf(pick).resultIntent.getParcelableExtra<ParseObject>("VEHICLE")!!.objectId)
        assertEquals(patrol.objectId, AppConfig.getSelectedVehicle()!!.objectId)
        // Deleting the selected vehicle leaves its type as the choice.
        val delete = picker("VEHICLE" to patrol)
        (delete.textView("Nissan Patrol")!!.parent as View).findViewById<View>(R.id.imageViewRowAction).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("suv", shadowOf(delete).resultIntent.getStringExtra("VEHICLE_TYPE"))
        assertNull(AppConfig.getSelectedVehicle())
        // The vehicle is only flagged isDeleted on the backend, and a fresh picker no longer lists
        // it.
        idleUntil { patrol.fetch<ParseObject>().getBoolean("isDeleted") }
        assertNull(picker().textView("Nissan Patrol"))
    }

    @Test
    fun typeOnItsOwnClearsTheVehicleExceptForAFreeWash() {
        val camry = vehicle(Backend.user(), "sedan", "Toyota Camry")
        AppConfig.setSelectedVehicle(camry)
        // In this FREE_WASH case, the type is returned and the saved selection is kept.
        val free = picker("FROM" to "FREE_WASH")
        free.tap(free.getString(R.string.cuv))
        assertEquals("cuv", shadowOf(free).resultIntent.getStringExtra("VEHICLE_TYPE"))
        assertEquals(camry, AppConfig.getSelectedVehicle())
        // Without FROM, choosing a type clears the selected vehicle.
        picker().apply { tap(getString(R.string.motorcycle)) }
        assertNull(AppConfig.getSelectedVehicle())
    }

    @Test
    fun newVehicleIsAddedThroughTypeMakeModelYearAndColor() {
        val user = Backend.user()
        val make = Shop.unique("Make")
        // The model row refers to its make by the make's name string.
        Backend.save("VehicleModel", "make" to Backend.save("VehicleMake", "make" to make).getString("make"), "model" to "Roadster")
        val color = Backend.save("VehicleColor", "titleEn" to Shop.unique("Red"), "colorCode" to "#C62828").getString("titleEn")!!
        val chain = ArrayList<Pair<Activity, Intent>>()
        // Checks that the recorded intent opens the expected screen and keeps the (screen, intent)
        // pair for the later result replay. It then builds that screen from the intent.
        fun next(from: Activity, type: Class<out Activity>): Activity {
            val request = nextStarted(from)!!
            assertEquals(type.name, request.component?.className)
            chain.add(from to request)
            return start(type, request).get()
        }
        val vehicles = picker()
        vehicles.tap(vehicles.getString(R.string.select_vehicle_add))
        val types = next(vehicles, VehicleTypeActivity::class.java)
        types.findViewById<View>(R.id.v_type_suv_frameLayout).performClick()
        val makes = next(types, VehicleMakeActivity::class.java)
        val search = makes.findViewById<MaterialSearchView>(R.id.searchView).apply { showSearch() }
        search.allViews().filterIsInstance<EditText>().first().setText(make)
        val list = makes.findViewById<View>(R.id.recyclerViewMake)
        idleUntil { settle(); list.textView(make) != null }
        list.textView(make)!!.performClick()
        // Choosing a make opens another VehicleMakeActivity, which lists that make's models.
        val models = next(makes, VehicleMakeActivity::class.java)
        idleUntil { models.textView("Roadster") != null }
        models.tap("Roadster")
        val years = next(models, SelectVehicleYearActivity::class.java)
        // Counting 41 rows back from the last row picks the year 2021 that the saved vehicle is
        // checked for below.
        years.findViewById<ListView>(R.id.listViewVehicleYear).apply { performItemClick(null, (adapter.count - 1) - (2021 - 1980), 0) }
        val colors = next(years, VehicleColorActivity::class.java)
        idleUntil { colors.scrollTo(R.id.recyclerViewColor, color) }
        colors.findViewById<View>(R.id.cardViewSubmit).performClick()
        // Submitting before a colour is chosen leaves the screen open.
        assertFalse(colors.isFinishing)
        colors.tap(color)
        colors.findViewById<View>(R.id.cardViewSubmit).performClick()
        idleUntil { colors.isFinishing }
        // Each screen hands the vehicle to the one before it, down to the picker.
        var result = shadowOf(colors).resultIntent
        for ((from, request) in chain.reversed()) {
            // Each screen gets RESULT_OK with the later screen's result, and its own result then
            // becomes the input for the screen before it.
            shadowOf(from).receiveResult(request, Activity.RESULT_OK, result)
            result = shadowOf(from).resultIntent
        }
        // include loads the colour object, so its titleEn can be read.
        val saved = ParseQuery.getQuery<ParseObject>("Vehicle").whereEqualTo("userObj", user).include("colorObj").first
        assertEquals(listOf("suv", make, "Roadster", 2021, color), listOf(saved.getString("vehicleType"), saved.getString("make"),
            saved.getString("model"), saved.getInt("year"), saved.getParseObject("colorObj")!!.getString("titleEn")))
        assertEquals(saved.objectId, result.getParcelableExtra<ParseObject>("VEHICLE")!!.objectId)
        assertEquals(saved.objectId, AppConfig.getSelectedVehicle()!!.objectId)
    }

    @Test
    fun businessPicksATypeForAManualOrder() {
        // With this request code the type screen returns a type alone, and TIME is expected to
        // come back unchanged.
        val intent = Intent().putExtra("requestCode", AppConfig.vehicleTypeRequestCode).putExtra("TIME", 9)
        val types = start(VehicleTypeActivity::class.java, intent).get()
        types.findViewById<View>(R.id.v_type_coupe_frameLayout).performClick()
        val result = shadowOf(types).resultIntent
        // The coupe tile returns the type "cuv".
        assertEquals(listOf("cuv", 9), listOf(result.getStringExtra("VEHICLE_TYPE"), result.getIntExtra("TIME", 0)))
    }
}
