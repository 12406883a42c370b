/*
 * Checks the owner's per-city area settings, reached from the cities list. Charged areas add the
 * company's extra charge, and blocked areas are kept in a separate list. The helper picks the
 * fragment of the tab on screen. The test ticks areas in the charged and blocked tabs, saves from
 * the toolbar, then reads the company back and confirms that DorvetiaUtils.extraCharge gives 0.5
 * only for the charged area.
 */
package com.dorvetia.dorvetia2.business.views.areas

import android.widget.CheckBox
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.cities.BusinessCitiesActivity
import com.dorvetia.dorvetia2.business.views.loaded
import com.dorvetia.dorvetia2.business.views.owner
import com.dorvetia.dorvetia2.business.views.rowWith
import com.dorvetia.dorvetia2.business.views.tapMenu
import com.dorvetia.dorvetia2.business.views.unique
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.google.android.material.tabs.TabLayout
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class BusinessAreasActivityTest : AppTest() {

    /**
     * The pager can hold more than one AreasFragment. This picks the one whose TAB argument
     * matches and whose menu is visible, which is the page on screen. Idling first lets a tab
     * switch settle, and the fragment's root view must itself be the RecyclerView, or the cast
     * fails.
     */
    private fun BusinessAreasActivity.tab(tab: Int): RecyclerView {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        return supportFragmentManager.fragments.filterIsInstance<AreasFragment>()
            .first { it.requireArguments().getInt("TAB") == tab && it.isMenuVisible }.view as RecyclerView
    }

    @Test
    fun ownerChargesAndBlocksAreasOfACityAndTheBookingChargesThem() {
        // An extraCharge of 0.5 is the amount expected back from DorvetiaUtils.extraCharge for a
        // charged area.
        val company = owner("extraCharge" to 0.5)
        // A nanoTime suffix makes the city name unique, so rowWith matches only this run's city.
        val cityName = unique("City ")
        val city = Backend.save("City", "country" to "kw", "cityNameEn" to cityName, "cityNameAr" to "مدينة")
        val north = Backend.save("Area", "cityObj" to city, "areaNameEn" to "North", "areaNameAr" to "شمال")
        val south = Backend.save("Area", "cityObj" to city, "areaNameEn" to "South", "areaNameAr" to "جنوب")

        val cities = start(BusinessCitiesActivity::class.java).get()
        val list = cities.findViewById<RecyclerView>(R.id.recyclerViewCities)
        loaded(list)
        // Tapping the city starts the areas screen, which is opened here from that launched
        // intent.
        list.rowWith(cityName).performClick()
        val areas = start(BusinessAreasActivity::class.java, nextStarted(cities)).get()
        // Waits for the pager's adapter before reaching into its fragments.
        idleUntil { areas.findViewById<ViewPager>(R.id.viewPager).adapter != null }

        // both areas charged, then north blocked: it leaves the charged list
        areas.tab(AreasFragment.TAB_CHARGED).rowWith("North").performClick()
        areas.tab(AreasFragment.TAB_CHARGED).rowWith("South").performClick()
        areas.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        areas.tab(AreasFragment.TAB_BLOCKED).rowWith("North").performClick()
        // owner() placed this same object in AppConfig.companyHolder, and the screen edits it in
        // place before any save. Blocking north took north out of chargesAreas, which leaves only
        // south.
        assertEquals(listOf(south.objectId), company.getList<String>("chargesAreas"))
        // South was never blocked, so its box in the blocked tab stays unticked even though it is
        // charged.
        assertEquals(false, (areas.tab(AreasFragment.TAB_BLOCKED).rowWith("South") as CheckBox).isChecked)

        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        // The toolbar menu holds exactly one item, the save action tapped next.
        assertEquals(1, areas.findViewById<Toolbar>(R.id.toolbar).menu.size())
        areas.tapMenu(R.id.toolbar, R.id.action_save)
        // The Saved toast marks the end of the save round trip.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saved" }

        // Fetched fresh, so the lists come from the backend and not from the edited local object.
        val saved = ParseQuery.getQuery<ParseObject>("Company").get(company.objectId)
        assertEquals(listOf(south.objectId), saved.getList<String>("chargesAreas"))
        assertEquals(listOf(north.objectId), saved.getList<String>("blockedAreas"))
        // extraCharge reads the selected area from AppConfig, so each check sets that area first.
        // South is charged and gives 0.5; north was taken out of the charged list and gives 0.0.
        AppConfig.setSelectedArea(south)
        assertEquals(0.5, DorvetiaUtils.extraCharge(saved), 0.0)
        AppConfig.setSelectedArea(north)
        assertEquals(0.0, DorvetiaUtils.extraCharge(saved), 0.0)
    }
}
