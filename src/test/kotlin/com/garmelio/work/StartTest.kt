/*
 * Checks the start address: DEFAULT_URL with nothing saved, the url saved in the workapp
 * preferences when one is given, and after recreation the page last followed.
 */
package com.garmelio.work

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun loadsTheChosenServerAndKeepsThePageAcrossRecreation() {
        assertEquals(MainActivity.DEFAULT_URL, shadowOf(startApp().web()).lastLoadedUrl)

        val saved = "https://work.example/app"
        assertEquals(saved, shadowOf(startApp(saved).web()).lastLoadedUrl)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().web()).pushEntryToHistory("$saved/orders")   // a page followed
        // The saved url still stands, yet the recreated web view loads the history entry pushed
        // before.
        val restored = controller.recreate().get().web()
        assertEquals("$saved/orders", shadowOf(restored).lastLoadedUrl)
    }
}
