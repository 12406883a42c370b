package com.dorvetia.dorvetia2.views.splash

import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class SplashActivityTest : AppTest() {

    @Test
    fun signedInCustomerGoesHome() {
        Backend.user("fullName" to "Sara")
        val splash = start(SplashActivity::class.java).get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(HomeActivity::class.java.name, nextStarted(splash)?.component?.className)
    }
}
