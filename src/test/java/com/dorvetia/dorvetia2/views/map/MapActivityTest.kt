/*
 * Drives MapActivity in four roles: picking a point inside an area, showing an address with a
 * navigation action, a driver's trip with TrackService and an arrival time, and a customer
 * following the driver through Firestore. mapScreen builds the intent centred on (29.3, 48.0) plus
 * the given extras and starts it. drag, done and infoWindow act on the map fragment's view. data
 * runs before each test, clearing the Places selection and creating a fresh area.
 */
package com.dorvetia.dorvetia2.views.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.service.TrackService
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.address.addaddress.AddAddressActivity
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MapActivityTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var area: ParseObject

    @Before
    fun data() {
        Places.clearSelection()
        area = Places.area()
    }

    /** The map screen centred on (29.3, 48.0), as its callers open it, with the map ready. */
    private fun map(vararg extras: Pair<String, Any>): MapActivity = mapScreen(*extras).get()

    private fun mapScreen(vararg extras: Pair<String, Any>): ActivityController<MapActivity> {
        val intent = Intent(app, MapActivity::class.java).putExtra("LAT", "29.3").putExtra("LONG", "48.0")
        // Boolean extras are put as they are, and any other value is cast to Parcelable, which
        // throws for a non-Parcelable value.
        for ((key, value) in extras) if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as Parcelable)
        val screen = start(MapActivity::class.java, intent)
        // Idling the main looper runs work posted during start, so the map is ready before the
        // test touches it.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    private fun MapActivity.mapView() = supportFragmentManager.findFragmentById(R.id.map)!!.view as ViewGroup

    /**
     * The first child of the map view is read as the info window text, and the result is null when
     * that child is not a TextView.
     */
    private fun MapActivity.infoWindow() = (mapView().getChildAt(0) as? TextView)?.text?.toString()

    /** The user drags the map dx pixels to the right. */
    private fun MapActivity.drag(dx: Float) {
        val view = mapView()
        val t = SystemClock.uptimeMillis()
        // One gesture with a single timestamp: down at x=100, a move halfway, a move the full
        // distance, then up, all at y=200. For dx=300 the x values are 100, 250, 400 and 400.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f + dx / 2, MotionEvent.ACTION_MOVE to 100f + dx,
                MotionEvent.ACTION_UP to 100f + dx)) view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200f, 0))
    }

    private fun MapActivity.done(): Intent? {
        findViewById<android.view.View>(R.id.buttonDone).performClick()
        // A result intent is only returned when Done finished the screen. null means the screen
        // stayed open.
        return if (isFinishing) shadowOf(this).resultIntent else null
    }

    @Test
    fun aPointIsPickedOnlyInsideTheAreaAndGoesOnToTheAddressForm() {
        val pick = map("AREA" to area)
        pick.drag(300f)
        // Dragging 300 pixels moves the centre out of the area, so Done is refused with the
        // area_mismatch dialog. Dragging back restores longitude 48.0 to within 1e-9.
        assertEquals(null, pick.done())
        assertEquals(pick.getString(R.string.area_mismatch), Places.dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        pick.drag(-300f)
        assertEquals(48.0, pick.done()!!.getDoubleExtra("LONG", 0.0), 1e-9)

        val adding = map("AREA" to area, "ADD_ADDRESS" to true)
        adding.done()
        val form = nextStarted(adding)!!
        // With ADD_ADDRESS, Done opens the address form with the picked latitude. The ADDRESS the
        // form returns is passed on unchanged as this screen's result.
        assertEquals(listOf(AddAddressActivity::class.java.name, 29.3), listOf(form.component?.className, form.getDoubleExtra("LAT", 0.0)))
        val address = Places.address(area)
        shadowOf(adding).receiveResult(form, Activity.RESULT_OK, Intent().putExtra("ADDRESS", address))
        assertEquals(address, shadowOf(adding).resultIntent.getParcelableExtra<ParseObject>("ADDRESS"))
    }

    @Test
    fun navigateShowsTheAddressAndOpensNavigation() {
        Backend.user()
        val address = Places.address(area)
        val navigate = map("NAVIGATE" to true, "AREA" to area, "ADDRESS" to address)
        assertEquals(DorvetiaUtils.formatAddress(address, "en"), navigate.infoWindow())
        shadowOf(navigate).clickMenuItem(R.id.action_navigate)
        val maps = nextStarted(navigate)!!
        // The navigate action launches a navigation intent to the address coordinates, bound to
        // the Google Maps package.
        assertEquals(listOf("google.navigation:q=29.3,48.0", "com.google.android.apps.maps"), listOf(maps.dataString, maps.`package`))
    }

    /** A customer's order, with its company and a driver of it. */
    private fun order(): ParseObject {
        val customer = Backend.user()
        val company = Backend.save("Company", "name" to "Shine")
        val driver = Backend.user("userType" to "d", "companyObj" to company)
        return Backend.save("Order", "userObj" to customer, "companyObj" to company, "driverObj" to driver, "status" to "confirmed",
            "addressObj" to Places.address(area))
    }

    @Test
    fun theDriversTripShowsTheArrivalTimeAndEndsWhenArrived() {
        val order = order()
        // Location is granted before the screen opens, so the trip starts TrackService at once.
        // The next test instead grants it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val trip = map("ORDER" to order, "DRIVER" to true, "ADDRESS" to order.getParseObject("addressObj")!!)
        val service = shadowOf(app).nextStartedService
        assertEquals(TrackService::class.java.name, service.component?.className)
        // The service is built from the started intent and given a start command so that it
        // actually runs.
        Robolectric.buildService(TrackService::class.java, service).create().startCommand(0, 1)
        val gps = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 29.31
            longitude = 48.01
            time = System.currentTimeMillis()
        }
        // A GPS fix at (29.31, 48.01) is expected to make the info window read ETA 3 mins.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(gps)
        idleUntil { trip.infoWindow() == "ETA 3 mins" }

        assertEquals(trip.getString(R.string.arrived), trip.findViewById<TextView>(R.id.buttonDone).text)
        trip.findViewById<android.view.View>(R.id.buttonDone).performClick()
        Places.confirm()
        assertEquals(true, trip.isFinishing)
        idleUntil { order.fetch<ParseObject>().getString("trackStatus") == "arrived" }
        // Tapping the arrived button and confirming finishes the screen, sets the order's
        // trackStatus to arrived, and sends a push naming the company.
        idleUntil { Backend.pushes().any { it.toString().contains("Shine has arrived at the location") } }
    }

    @Test
    fun theDriversTripStartsWhenLocationIsGrantedAndStopsWhenLeft() {
        val order = order()
        val screen = mapScreen("ORDER" to order, "DRIVER" to true, "ADDRESS" to order.getParseObject("addressObj")!!)
        // Without location permission no service starts. The permission result with the location
        // request code starts it.
        assertEquals(null, shadowOf(app).nextStartedService)
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(*location)
        screen.get().onRequestPermissionsResult(AppConfig.locationPermissionRequestCode(), location, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        screen.pause().stop().destroy()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("GPSLocationUpdates").putExtra("LOCATION", Location(LocationManager.GPS_PROVIDER)))
        shadowOf(Looper.getMainLooper()).idle()
        // After the screen is destroyed, a GPSLocationUpdates broadcast leaves the selected marker
        // null, showing the old screen no longer acts on location updates.
        assertEquals(null, screen.get().getSelectedMarker())
    }

    @Test
    fun theCustomerWatchesTheDriverApproach() {
        val order = order()
        val track = map("ORDER" to order, "TRACK" to true, "ADDRESS" to order.getParseObject("addressObj")!!)
        // The trip document is keyed by the order's objectId and holds a location list. A driver
        // at (29.36, 48.01) is expected to show as ETA 13 mins.
        DorvetiaApplication.getFirestore().collection("trip").document(order.objectId)
            .set(hashMapOf("location" to arrayListOf(hashMapOf("latitude" to 29.36, "longitude" to 48.01))))
        idleUntil { track.infoWindow()?.startsWith("ETA") == true }
        assertEquals("ETA 13 mins", track.infoWindow())
    }
}
