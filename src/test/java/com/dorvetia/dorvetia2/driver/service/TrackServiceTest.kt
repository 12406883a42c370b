/*
 * Runs the driver's tracking service under Robolectric with simulated GPS positions and checks
 * what it writes and broadcasts. Starting the service with an order under "ORDER" marks the order
 * as driving, pushes to the customer and logs the trip start. Each position is broadcast locally,
 * and some are written to a trip document for the order. A tap on the ongoing notification stops
 * the service, and destroying it writes the trip once more; the location permission granted before
 * start decides whether positions are recorded at all.
 */
package com.dorvetia.dorvetia2.driver.service

import android.Manifest
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.Drivers
import com.dorvetia.dorvetia2.driver.Drivers.Companion.drive
import com.dorvetia.dorvetia2.driver.Drivers.Companion.log
import com.dorvetia.dorvetia2.driver.Drivers.Companion.trip
import com.dorvetia.dorvetia2.idleUntil
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TrackServiceTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theTripIsRecordedAndBroadcastUntilTheNotificationStopsIt() {
        val drivers = Drivers()
        val order = drivers.order()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Counts "GPSLocationUpdates" broadcasts, the ones the driver's map receives.
        var heard = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard++
            }
        }, IntentFilter("GPSLocationUpdates"))
        // As the driver's map starts it.
        val service = Robolectric.buildService(TrackService::class.java, Intent(app, TrackService::class.java).putExtra("ORDER", order))
            .create().startCommand(0, 1)

        val notification = shadowOf(service.get()).lastForegroundNotification
        // The service runs in the foreground with an ongoing notification titled with the app
        // name.
        assertEquals(listOf(app.getString(R.string.app_name), "Background Service Active", true),
            listOf(NotificationCompat.getContentTitle(notification), NotificationCompat.getContentText(notification),
                notification.flags and Notification.FLAG_ONGOING_EVENT != 0))
        idleUntil { order.fetch<ParseObject>().getString("trackStatus") == "driving" && order.getDate("trackingStart") != null }
        idleUntil { drivers.pushed("Shine staff is on the way") }
        idleUntil { log(order).any { it.endsWith("Trip started: Shine staff is on the way") } }

        // Every position reaches the map; every fifth, from the first, is written to the trip.
        for (step in 0..5) drive(step)
        // Steps 0 and 5 are the written ones, hence six broadcasts but two trip points.
        idleUntil { heard == 6 }
        idleUntil { trip(order)?.getList<Any>("location")?.size == 2 }
        val trip = trip(order)!!
        // The trip document holds the driver, customer, company and order ids as plain strings,
        // plus the status.
        assertEquals(listOf(drivers.driver.objectId, drivers.customer.objectId, drivers.company.objectId, order.objectId, "driving"),
            listOf("driverObj", "userObj", "companyObj", "orderObj", "status").map { trip.getString(it) })

        // A tap on the notification stops the tracking.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        drive(6)
        shadowOf(Looper.getMainLooper()).idle()
        // After the stop, step 6 is no longer broadcast, so heard stays at 6.
        assertEquals(6, heard)
        // The system then destroys it: the trip is written once more, ending on its last point.
        service.destroy()
        // The write on destroy adds one more point, making 3.
        idleUntil { trip(order)?.getList<Any>("location")?.size == 3 }
    }

    @Test
    fun aSecondOrderStartsItsTripWithoutTheFirstOnesPoints() {
        val drivers = Drivers()
        val first = drivers.order()
        val second = drivers.order()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackService::class.java, Intent(app, TrackService::class.java).putExtra("ORDER", first))
            .create().startCommand(0, 1)
        // Five positions: the first is written, the next write is the sixth.
        for (step in 0..4) drive(step)
        idleUntil { trip(first) != null }
        // The same service instance gets a new start command for the second order; step 5, the
        // next written position, lands in the second order's trip, which holds only that single
        // point.
        service.withIntent(Intent(app, TrackService::class.java).putExtra("ORDER", second)).startCommand(0, 2)
        drive(5)
        idleUntil { trip(second) != null }
        assertEquals(1, trip(second)!!.getList<Any>("location")!!.size)
        service.destroy()
    }

    @Test
    fun withCoarseLocationOnlyTheTripStartsButNothingIsRecorded() {
        val drivers = Drivers()
        val order = drivers.order()
        // Only coarse permission is granted: the order still turns to driving and the customer is
        // still pushed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = Robolectric.buildService(TrackService::class.java, Intent(app, TrackService::class.java).putExtra("ORDER", order))
            .create().startCommand(0, 1)
        idleUntil { order.fetch<ParseObject>().getString("trackStatus") == "driving" }
        drive(0)
        service.destroy()
        idleUntil { drivers.pushed("Shine staff is on the way") }
        // Even after destroy there is no trip document, so no position was written without fine
        // location.
        assertEquals(null, trip(order))
    }
}
