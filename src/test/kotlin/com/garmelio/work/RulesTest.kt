/*
 * Checks three rules without the activity. Pin.verify fails on an empty hash, which splits into
 * one part. WorkStore.drop removes only the peeked count. WorkApi throws IOException when a wrong
 * device token gets the server's 401.
 */
package com.garmelio.work

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import workserver.WorkServer

/** The rules under the offline jobs: PIN hashes, the upload queues and refused API calls. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun aPersonWithoutAPinHashMatchesNoPin() {
        assertFalse(Pin.verify("1234", ""))
    }

    @Test
    fun droppingTheAcceptedKeepsWhatWasQueuedDuringTheUpload() {
        val store = WorkStore(RuntimeEnvironment.getApplication())
        store.enqueueScan("A", 7)
        store.enqueueScan("B", 7)
        val sent = store.peek("scans")
        store.enqueueScan("C", 7)
        // Two items were peeked and C came after; drop reads A, B, C and keeps from index 2 on, so
        // only C is left.
        store.drop("scans", sent.size)
        assertEquals(listOf("C"), store.peek("scans").map { it.getString("code") })
        assertEquals(1, store.queued("scans"))
    }

    @Test
    fun aRefusedCallThrows() {
        val server = WorkServer.start(0, null)
        try {
            val api = WorkApi("http://127.0.0.1:${server.port()}", "device1.wrong")
            assertThrows(IOException::class.java) { api.people() }
            assertThrows(IOException::class.java) { api.sendScans(emptyList()) }
        } finally {
            server.stop()
        }
    }
}
