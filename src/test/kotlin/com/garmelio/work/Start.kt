package com.garmelio.work

import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import workserver.WorkServer

/**
 * The app's start here (not a test; the README's start command runs it): MainActivity under
 * Robolectric, its host, connected by QR code to the work server's stand-in, printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val server = WorkServer.start(0, null)
        try {
            val a = startApp()
            println("MainActivity started: ${shadowOf(a.web()).lastLoadedUrl}")
            a.connect(server)
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)   // the server dot's next ping
            waitFor { a.text(R.id.srvdot) == a.getString(R.string.srv_on) }
            println("connected: ${a.web().url}, ${a.text(R.id.srvdot)}")
            a.loadError(true)
            println("offline screen: ${a.text(R.id.offWho)} ${a.names()}")
        } finally {
            server.stop()
        }
    }
}
