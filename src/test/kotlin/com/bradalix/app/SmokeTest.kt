package com.bradalix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun loggedOutStartOpensLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component?.className)
        TestServer.loggedInUser()
        val m2 = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { m2.findViewById<android.view.View>(R.id.pager) != null }
    }
}
