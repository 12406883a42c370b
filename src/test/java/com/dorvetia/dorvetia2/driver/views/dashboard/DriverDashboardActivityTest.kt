/*
 * Tests the driver's dashboard under Robolectric against the backend that AppTest and Drivers set
 * up. A fresh Drivers() gives the signed-in driver an order. Each test starts
 * DriverDashboardActivity and reads the next activity it launched through nextStarted. One test
 * follows the order list into the detail screen, one follows the menu button into the profile and
 * out through sign-out, and one checks that a session whose account changed type on the server is
 * sent back to the splash.
 */
package com.dorvetia.dorvetia2.driver.views.dashboard

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.Drivers
import com.dorvetia.dorvetia2.driver.views.orderdetail.DriverOrderDetailActivity
import com.dorvetia.dorvetia2.driver.views.profile.DriverProfileActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DriverDashboardActivityTest : AppTest() {

    @Test
    fun theDashboardListsTheDriversOrdersAndOpensOne() {
        val order = Drivers().order()
        val dashboard = start(DriverDashboardActivity::class.java).get()
        // The first tab lists every order of the driver.
        val all = dashboard.supportFragmentManager.fragments[0].requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderList)
        // The list fills after a server query, so the test polls until exactly one row, the order
        // just made, is shown.
        idleUntil { all.childCount == 1 }
        assertEquals("Exterior wash", all.getChildAt(0).findViewById<TextView>(R.id.textViewOrderListTitle).text.toString())
        all.getChildAt(0).performClick()
        val opened = nextStarted(dashboard)!!
        // The detail screen must get the same order under the "ORDER" extra; the test compares
        // objectIds because the parcel holds another instance.
        assertEquals(listOf(DriverOrderDetailActivity::class.java.name, order.objectId),
            listOf(opened.component?.className, opened.getParcelableExtra<ParseObject>("ORDER")?.objectId))
    }

    @Test
    fun theMenuButtonOpensTheDriversProfileWhereTheDriverSignsOut() {
        Drivers()
        val dashboard = start(DriverDashboardActivity::class.java).get()
        shadowOf(dashboard).clickMenuItem(android.R.id.home)
        val opened = nextStarted(dashboard)!!
        assertEquals(DriverProfileActivity::class.java.name, opened.component?.className)

        val profile = start(DriverProfileActivity::class.java, opened).get()
        // A driver's profile shows the driver's name and hides the "my orders" entry.
        assertEquals(listOf("Omar Driver", View.GONE), listOf(profile.findViewById<TextView>(R.id.textViewProfileName).text.toString(),
            profile.findViewById<View>(R.id.textViewProfileMyOrders).visibility))
        profile.findViewById<View>(R.id.textViewProfileLogout).performClick()
        var splash: Intent? = null
        // Sign-out completes asynchronously, so the test polls for the splash launch instead of
        // reading it once.
        idleUntil { splash = nextStarted(profile); splash != null }
        assertEquals(listOf(SplashActivity::class.java.name, null), listOf(splash!!.component?.className, ParseUser.getCurrentUser()))
    }

    @Test
    fun anAccountThatIsNoLongerADriversGoesBackToTheSplash() {
        val user = Drivers().driver
        // Made a business owner on the server since the session began.
        user.put("userType", "b")
        user.save()
        // The local copy goes back to "d", so only the server holds the change; the dashboard must
        // refetch to see it, after which the current user reads "b".
        user.put("userType", "d")
        val dashboard = start(DriverDashboardActivity::class.java).get()
        var splash: Intent? = null
        idleUntil { splash = nextStarted(dashboard); splash != null }
        assertEquals(listOf(SplashActivity::class.java.name, "b", true),
            listOf(splash!!.component?.className, ParseUser.getCurrentUser().getString("userType"), dashboard.isFinishing))
    }
}
