package com.garmelio.work

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import workserver.WorkServer

/** Starts MainActivity as the launcher does, with the server address [url] saved before, if given. */
fun startApp(url: String? = null): MainActivity {
    if (url != null) RuntimeEnvironment.getApplication().getSharedPreferences("workapp", 0)
        .edit().putString("url", url).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.web() = requireViewById<WebView>(R.id.web)

fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

/** Clicks the scan button [button] and answers the scanner as the camera would, with [contents]. */
fun MainActivity.scan(button: Int, contents: String) {
    requireViewById<View>(button).performClick()
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
}

/** A request of the web view for [url], of the main frame or of a sub-resource. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A load error of the main frame or of a sub-resource, as the web view reports it. */
fun MainActivity.loadError(mainFrame: Boolean) {
    val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "refused"
    }
    shadowOf(web()).webViewClient.onReceivedError(web(), request(MainActivity.DEFAULT_URL, mainFrame), error)
}

/** Connects the device by scanning [server]'s connection code and waits for its people list. */
fun MainActivity.connect(server: WorkServer) {
    loadError(true)
    scan(R.id.offConnect, server.code())
    waitFor { WorkStore(this).people.contains("pin_hash") }
}

/** Runs the main looper until [done] holds, for up to ten seconds of work on other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The names on the offline screen's buttons. */
fun MainActivity.names() = requireViewById<ViewGroup>(R.id.offNames).let { g ->
    (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() }
}
