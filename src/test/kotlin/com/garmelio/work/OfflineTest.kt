/*
 * Drives MainActivity's offline screen against a WorkServer on a free loopback port: connecting by
 * the server's connection code, signing in by name and PIN, the lock after wrong PINs, signing out
 * and the upload queues. Results are read from toasts, view text and visibility, the WorkStore
 * queues and the server's sessions and scans lists. waitFor runs the main looper until work on
 * other threads, such as uploads, has shown up.
 */
package com.garmelio.work

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import workserver.WorkServer

/** The offline screen's jobs, through MainActivity against the work server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server; it is a var because
     * the last test restarts it, and stop then stops the current one.
     */
    private var server = WorkServer.start(0, null)

    @After
    fun stop() = server.stop()

    private fun MainActivity.signIn(name: String, pin: String) {
        requireViewById<LinearLayout>(R.id.offNames).getChildAt(names().indexOf(name)).performClick()
        requireViewById<android.widget.EditText>(R.id.offPin).setText(pin)
        requireViewById<android.view.View>(R.id.offSignIn).performClick()
    }

    /**
     * connect ends on the server's page with the offline screen hidden, so a second main-frame
     * error brings the screen back with its names.
     */
    private fun connected() = startApp().apply { connect(server); loadError(true) }

    @Test
    fun connectsFromTheConnectionCode() {
        val a = startApp()
        a.loadError(true)
        assertTrue(a.shown(R.id.offConnect))
        // An ftp address in the code is refused with the bad_qr toast and leaves url and token
        // unsaved.
        a.scan(R.id.offConnect, "{\"url\": \"ftp://x\"}")
        assertEquals(a.getString(R.string.bad_qr), ShadowToast.getTextOfLatestToast())
        assertFalse(WorkStore(a).configured)

        val url = "http://127.0.0.1:${server.port()}"
        // The url gets a trailing slash in the scanned code and is expected back without it, so
        // the slash is stripped before saving.
        a.scan(R.id.offConnect, server.code().replace(url, "$url/"))
        val store = WorkStore(a)
        assertEquals(url, store.url)
        assertEquals(server.token, store.token)
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(url).contains("garmelio_device=${server.token}"))
        assertEquals(url, shadowOf(a.web()).lastLoadedUrl)
        assertFalse(a.shown(R.id.offline))
        waitFor { store.people.contains("Ana") }
    }

    @Test
    fun signsInWithTheRightPin() {
        val a = connected()
        assertEquals(listOf("Ana", "Bo"), a.names())
        a.signIn("Ana", "1111")
        assertEquals(a.getString(R.string.off_wrong_pin), ShadowToast.getTextOfLatestToast())
        a.signIn("Ana", "1234")
        assertEquals(a.getString(R.string.off_signed_in, "Ana"), a.text(R.id.offWho))
        assertTrue(a.shown(R.id.offSignOut) && a.shown(R.id.offScan))
        assertEquals(emptyList<String>(), a.names())
        waitFor { server.sessions.any { it.contains("\"sign_in\"") && it.contains("\"user_id\":7") } }
    }

    @Test
    fun theFifthWrongPinLocksForTenMinutes() {
        val a = connected()
        // Four wrong PINs each get the wrong-PIN toast; the fifth gets the locked toast with 10.
        repeat(4) { a.signIn("Bo", "0000") }
        assertEquals(a.getString(R.string.off_wrong_pin), ShadowToast.getTextOfLatestToast())
        a.signIn("Bo", "0000")
        assertEquals(a.getString(R.string.off_locked, 10), ShadowToast.getTextOfLatestToast())
        a.signIn("Bo", "5678")
        assertEquals(a.getString(R.string.off_locked, 10), ShadowToast.getTextOfLatestToast())
        assertEquals(0, WorkStore(a).offlineUserId)
        // All five failures sit in the sessions queue as pin_failed for user_id 12, the last one
        // marked locked.
        val failed = WorkStore(a).peek("sessions")
        assertEquals(5, failed.count { it.getString("event") == "pin_failed" && it.getInt("user_id") == 12 })
        assertTrue(failed.last().getBoolean("locked"))
    }

    @Test
    fun signsOutOnceConfirmed() {
        val a = connected()
        a.signIn("Ana", "1234")
        a.requireViewById<android.view.View>(R.id.offSignOut).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.names() == listOf("Ana", "Bo") }
        assertFalse(a.shown(R.id.offSignOut))
        waitFor { server.sessions.any { it.contains("\"sign_out\"") && it.contains("\"user_id\":7") } }
    }

    @Test
    fun queuesAWorkScanAndSendsIt() {
        val a = connected()
        a.signIn("Ana", "1234")
        a.scan(R.id.offScan, "ORDER-42")
        // The scan shows as one queued item, then the count falls to 0 once the server has
        // accepted it.
        assertEquals(a.getString(R.string.off_queued, 1), a.text(R.id.offQueued))
        waitFor { server.scans.any { it.contains("\"ORDER-42\"") && it.contains("\"user_id\":7") } }
        waitFor { a.text(R.id.offQueued) == a.getString(R.string.off_queued, 0) }
    }

    @Test
    fun sendsWhatWasQueuedOnceTheServerAnswers() {
        val a = connected()
        val store = WorkStore(a)
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)   // the server dot's next ping
        waitFor { a.text(R.id.srvdot) == a.getString(R.string.srv_on) }
        val port = server.port()
        // With the server down after the dot went on, the sign-in's upload and the next ping both
        // fail.
        server.stop()
        a.signIn("Ana", "1234")
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        waitFor { a.text(R.id.srvdot) == a.getString(R.string.srv_off) }
        // the sign-in's own upload has failed too
        waitFor { Thread.getAllStackTraces().values.none { t -> t.any { "$it".contains("refreshCache") } } }
        assertEquals(1, store.queued("sessions"))

        // Same port and token, so the saved url and the device cookie still reach it.
        server = WorkServer.start(port, server.token)
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        // The next ping finds the server and the queue is sent and emptied; single checks that the
        // sign-in arrived exactly once.
        waitFor { a.text(R.id.srvdot) == a.getString(R.string.srv_on) && store.queued("sessions") == 0 }
        assertTrue(server.sessions.single().contains("\"sign_in\""))
    }
}
