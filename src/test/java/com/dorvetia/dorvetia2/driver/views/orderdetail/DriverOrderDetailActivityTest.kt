/*
 * Tests the driver's order detail screen from end to end. Each test makes an order through
 * Drivers, opens DriverOrderDetailActivity with it as the list would, then taps buttons and checks
 * labels, dialogs, the activities and services started, and what reaches the server. Trip states
 * are set through the order's "trackStatus" field. tracking() runs a real TrackService, so
 * stopping and destroying it can be checked against the trip record. The screen's changes reach
 * the backend asynchronously, so most checks poll with idleUntil, and pushes to the customer and
 * order log lines are read back through Drivers.
 */
package com.dorvetia.dorvetia2.driver.views.orderdetail

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.Drivers
import com.dorvetia.dorvetia2.driver.Drivers.Companion.drive
import com.dorvetia.dorvetia2.driver.Drivers.Companion.log
import com.dorvetia.dorvetia2.driver.Drivers.Companion.trip
import com.dorvetia.dorvetia2.driver.service.TrackService
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.parse.ParseObject
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class DriverOrderDetailActivityTest : AppTest() {

    /**
     * The Robolectric application, used for intents, permission grants and the shadowed system
     * services.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var drivers: Drivers

    @Before
    fun data() {
        // A fresh Drivers per test, so each test works on its own driver and orders.
        drivers = Drivers()
    }

    /** The order screen as the driver's list opens it, once it has the customer and the fresh order. */
    private fun screen(order: ParseObject): DriverOrderDetailActivity {
        val screen = start(DriverOrderDetailActivity::class.java, Intent(app, DriverOrderDetailActivity::class.java).putExtra("ORDER", order)).get()
        // The screen swaps the passed order for a fetched copy, so a different instance plus a
        // filled address means the order and the customer have loaded.
        idleUntil { screen.orderObject !== order && screen.text(R.id.textViewAddress).isNotEmpty() }
        return screen
    }

    // The system's permission prompt, as Robolectric starts it.
    private val permissionPrompt = "android.content.pm.action.REQUEST_PERMISSIONS"

    private fun DriverOrderDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DriverOrderDetailActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** The trip of the order being tracked, one position in. */
    private fun tracking(order: ParseObject): ServiceController<TrackService> {
        // TrackService needs fine location, and granting it here lets the service start without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackService::class.java, Intent(app, TrackService::class.java).putExtra("ORDER", order))
            .create().startCommand(0, 1)
        // The service marks trackingStart on the server order once it begins, and this waits for
        // that mark.
        idleUntil { order.fetch<ParseObject>().getDate("trackingStart") != null }
        drive(0)
        // drive(0) feeds one position, and the trip record is awaited only after it.
        idleUntil { trip(order) != null }
        return service
    }

    @Test
    fun anAssignedOrderShowsItsCustomerPackageExtrasAndTotal() {
        val screen = screen(drivers.order())
        // Expected labels: the status "confirmed", the vehicle type in brackets before the package
        // title, the extras count in brackets, the company name, the total formatted by
        // DorvetiaUtils.formatPrice followed by the cash-on-delivery label, and "start trip".
        assertEquals(listOf(screen.getString(R.string.confirmed), "(" + screen.getString(R.string.sedan) + ") Exterior wash",
            "(1) " + screen.getString(R.string.extras), "Shine", DorvetiaUtils.formatPrice(7.5, "en") + ", " + screen.getString(R.string.cod),
            screen.getString(R.string.start_trip)),
            listOf(R.id.textViewStatus, R.id.textViewPackage, R.id.textViewExtras, R.id.textViewCompanyName, R.id.textViewTotal, R.id.buttonStart).map { screen.text(it) })
        // With no trip under way, the cancel button is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonCancelTrip).visibility)
        // The address block opens with the customer's name and phone, then the area on the next
        // line.
        assertTrue(screen.text(R.id.textViewAddress).startsWith("Sara Ali, 50000001\nSalmiya"))
    }

    @Test
    fun thePackageAndTheExtrasOpenInDialogs() {
        val screen = screen(drivers.order())
        screen.tap(R.id.layoutOrderDetails)
        val details = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Exterior wash", "Body and wheels"),
            listOf(R.id.textViewType, R.id.textViewDescription).map { details.findViewById<TextView>(it).text.toString() })
        details.findViewById<View>(R.id.btnDone).performClick()
        assertEquals(false, details.isShowing)

        screen.tap(R.id.layoutExtras)
        val extras = ShadowDialog.getLatestDialog()
        // The extras list binds its rows on the main looper, which must be idled before the first
        // row can be read.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = extras.findViewById<RecyclerView>(R.id.recyclerViewExtras)
        assertEquals("Wax x1", (rows.getChildAt(0).findViewById<TextView>(R.id.textViewExtraName)).text.toString())
        extras.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(false, extras.isShowing)
    }

    @Test
    fun startingTheTripAsksForLocationThenTheMapTracksTheOrder() {
        val order = drivers.order()
        val screen = screen(order)
        screen.tap(R.id.buttonStart)
        Places.confirm()
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The start button asks for coarse and fine location together, in that order.
        assertEquals(permissions.toList(), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        val prompt = nextStarted(screen)!!
        assertEquals(permissionPrompt, prompt.action)
        // Refused for good (no rationale is due): the map does not open and the prompt is not raised again.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)))
        // With both permissions denied, nothing further is launched.
        assertEquals(null, nextStarted(screen))

        shadowOf(app).grantPermissions(*permissions)
        // The grant goes straight to the activity's callback with the app's location request code,
        // as after the user accepts.
        screen.onRequestPermissionsResult(AppConfig.locationPermissionRequestCode(), permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val map = nextStarted(screen)!!
        // The map opens in driver mode with the order and its coordinates, passed as strings.
        assertEquals(listOf(MapActivity::class.java.name, true, order.objectId, "29.301", "48.001"), listOf(map.component?.className,
            map.getBooleanExtra("DRIVER", false), map.getParcelableExtra<ParseObject>("ORDER")?.objectId, map.getStringExtra("LAT"), map.getStringExtra("LONG")))
        val mapScreen = start(MapActivity::class.java, map).get()
        // Opening the map in driver mode starts TrackService for the same order.
        val service = shadowOf(app).nextStartedService
        assertEquals(listOf(TrackService::class.java.name, order.objectId),
            listOf(service.component?.className, service.getParcelableExtra<ParseObject>("ORDER")?.objectId))
        mapScreen.finish()
    }

    @Test
    fun inArabicTheMapImageKeepsLatinCoordinates() {
        AppPreferences(app).putString(AppConfig.PrefKeys.languageKey(), "ar")
        // Picasso writes each request to the log only while logging is on, which lets the static
        // map URL be read back through ShadowLog.
        Picasso.get().isLoggingEnabled = true
        screen(drivers.order())
        Picasso.get().isLoggingEnabled = false
        // With the language set to "ar", the URL must still carry Latin digits and a dot, six
        // decimals for each coordinate.
        assertTrue(ShadowLog.getLogsForTag("Picasso").any { it.msg.contains("staticmap?center=29.301000,48.001000&") })
    }

    @Test
    fun arrivingStopsTheTrackingAndTellsTheCustomer() {
        val order = drivers.order("trackStatus" to "driving")
        val service = tracking(order)
        val screen = screen(order)
        // While the order is "driving", the start button offers "arrived".
        assertEquals(screen.getString(R.string.arrived), screen.text(R.id.buttonStart))
        screen.tap(R.id.buttonStart)
        Places.confirm()
        idleUntil { order.fetch<ParseObject>().getString("trackStatus") == "arrived" }
        assertEquals(screen.getString(R.string.service_delivered), screen.text(R.id.buttonStart))
        // The screen stops TrackService itself, and Robolectric only records that stop request.
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The recorded stop does not run the service's own shutdown, so the test destroys the
        // controller before it waits for the trip's "arrived" status.
        service.destroy()
        idleUntil { trip(order)?.getString("status") == "arrived" }
        // The push to the customer names the company.
        idleUntil { drivers.pushed("Shine has arrived at the location") }
        idleUntil { log(order).any { it.endsWith("Trip ended (arrived): Shine has arrived at the location") } }
    }

    @Test
    fun deliveringEndsTheOrder() {
        // An order already "arrived" turns the start button into the delivery step.
        val order = drivers.order("trackStatus" to "arrived")
        val screen = screen(order)
        screen.tap(R.id.buttonStart)
        assertEquals(screen.getString(R.string.that_means_you_delivered_the_service_to_the_client),
            Places.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        Places.confirm()
        // Both the "delivered" status and its deliveredAt time must reach the server.
        idleUntil { order.fetch<ParseObject>().getString("status") == "delivered" && order.getDate("deliveredAt") != null }
        idleUntil { screen.text(R.id.textViewStatus) == screen.getString(R.string.delivered) }
        // A delivered order has no further action, so the button is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonStart).visibility)
        idleUntil { drivers.pushed("Service delivered by Shine.") }
        idleUntil { log(order).any { it.endsWith("Order delivered") } }
    }

    @Test
    fun cancelingTheTripStopsTheTrackingAndTellsTheCustomer() {
        val order = drivers.order("trackStatus" to "driving")
        val service = tracking(order)
        val screen = screen(order)
        // The status label shows the track state in brackets right after the order status.
        assertEquals(screen.getString(R.string.confirmed) + "(driving)", screen.text(R.id.textViewStatus))
        screen.tap(R.id.buttonCancelTrip)
        Places.confirm()
        // Canceling removes trackStatus from the order instead of setting another value.
        idleUntil { !order.fetch<ParseObject>().has("trackStatus") }
        // The screen returns to its idle state: "start trip" again, with the cancel button hidden.
        assertEquals(listOf(screen.getString(R.string.start_trip), View.GONE),
            listOf(screen.text(R.id.buttonStart), screen.findViewById<View>(R.id.buttonCancelTrip).visibility))
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // As in the arrival test, only destroying the service lets the trip be closed as
        // "canceled".
        service.destroy()
        idleUntil { trip(order)?.getString("status") == "canceled" }
        idleUntil { drivers.pushed("Trip has been canceled by driver") }
    }

    @Test
    fun backWhileTrackingCancelsTheTripBeforeLeaving() {
        val idle = screen(drivers.order())
        idle.onBackPressed()
        // With no trip running, back leaves at once.
        assertTrue(idle.isFinishing)

        val order = drivers.order("trackStatus" to "driving")
        val screen = screen(order)
        // Robolectric's ActivityManager now lists TrackService as running, so the screen treats
        // back as leaving a live trip.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, TrackService::class.java)
        }))
        screen.onBackPressed()
        // Back first asks for confirmation, and the screen stays open until that is answered.
        assertEquals(false, screen.isFinishing)
        Places.confirm()
        assertTrue(screen.isFinishing)
        idleUntil { !order.fetch<ParseObject>().has("trackStatus") }
        // This path sends a different text from the cancel button: it names the company's driver.
        idleUntil { drivers.pushed("Trip has been canceled by Shine's driver") }
        idleUntil { log(order).any { it.endsWith("Trip canceled: Trip has been canceled by Shine's driver") } }
    }

    @Test
    fun callingTheCustomerAsksForThePhonePermissionFirst() {
        val screen = screen(drivers.order())
        screen.tap(R.id.cardCallClient)
        // Without CALL_PHONE, the tap raises the permission prompt instead of dialing.
        assertEquals(permissionPrompt, nextStarted(screen)?.action)
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        screen.onRequestPermissionsResult(AppConfig.getCallPermissionRequestCode(), arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = nextStarted(screen)!!
        // The customer's number is dialed with its country code and a leading plus.
        assertEquals(listOf(Intent.ACTION_CALL, "tel:+96550000001"), listOf(call.action, call.dataString))
        screen.tap(R.id.cardCallClient)
        // Once the permission is held, a second tap dials directly with no prompt.
        assertEquals("tel:+96550000001", nextStarted(screen)!!.dataString)
    }

    @Test
    fun aReadyMadeNotificationReachesTheCustomer() {
        // The nanoTime suffix makes the title unique, so its row can be found among templates left
        // on the shared backend.
        val title = "Running late ${System.nanoTime()}"
        Backend.save("NotificationTemplate", "titleEn" to title, "titleAr" to "تأخير", "messageEn" to "Your washer is 10 minutes late",
            "messageAr" to "الغسال متأخر ١٠ دقائق")
        val order = drivers.order()
        val screen = screen(order)
        screen.tap(R.id.cardCloseOrder)
        // The templates load before the list appears in the dialog, so the test waits for the list
        // view itself.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerViewNotifications) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.send_your_customer_notifications), dialog.findViewById<TextView>(R.id.textViewNotificationTitle).text.toString())
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewNotifications)
        val adapter = list.adapter!!
        // Each position is bound into a new holder through the adapter, so every template can be
        // matched by title whether or not the list has laid out a row for it.
        val row = (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) } }
            .first { (it.itemView as TextView).text == title }
        row.itemView.performClick()
        // Picking a template closes the dialog.
        assertEquals(false, dialog.isShowing)
        idleUntil { drivers.pushed("Your washer is 10 minutes late") }
        // The order log records both the template's title and the message sent.
        idleUntil { log(order).any { it.endsWith("Notification sent to client: $title, Your washer is 10 minutes late") } }
    }
}
