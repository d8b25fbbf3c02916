/*
 * Calls the WebViewClient and WebChromeClient that MainActivity registers, as the web view would,
 * through Robolectric shadows. It checks link routing and back, pull to refresh, the offline
 * screen on load errors, the server dialog, file inputs and permission prompts. Most tests save
 * own as the server address first. Results are read from the shadow web view's loaded URL and
 * invocation counts, from activities started for result and from callbacks the tests pass in.
 */
package com.garmelio.work

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The web view's jobs, driving the clients that MainActivity registers as the web view would. */
@RunWith(RobolectricTestRunner::class)
class WebTest {

    private val own = "https://work.example"

    @Test
    fun keepsOwnLinksOpensOthersOutsideAndGoesBack() {
        val a = startApp(own)
        val client = shadowOf(a.web()).webViewClient
        // A link under the saved address stays in the web view (false); another host is taken over
        // and opened through an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(a.web(), request("$own/orders")))
        assertTrue(client.shouldOverrideUrlLoading(a.web(), request("https://maps.example/x")))
        val outside = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals(Uri.parse("https://maps.example/x"), outside.data)

        // Back goes back in the web view while it has history and finishes the activity once it
        // has none.
        shadowOf(a.web()).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web()).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pullReloadsAndAFinishedPageStopsTheSpinner() {
        val a = startApp(own)
        val refresh = a.requireViewById<SwipeRefreshLayout>(R.id.refresh)
        // the listener that SwipeRefreshLayout calls once pulled far enough
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // Set by hand as a pull would set it. onRefresh reloads once and turns the dot to srv_off.
        // onPageFinished then stops the spinner and turns the dot to srv_on.
        refresh.isRefreshing = true
        pulled.onRefresh()
        assertEquals(1, shadowOf(a.web()).reloadInvocations)
        assertEquals(a.getString(R.string.srv_off), a.text(R.id.srvdot))
        shadowOf(a.web()).webViewClient.onPageFinished(a.web(), own)
        assertFalse(refresh.isRefreshing)
        assertEquals(a.getString(R.string.srv_on), a.text(R.id.srvdot))
    }

    @Test
    fun aMainFrameErrorShowsTheOfflineScreenUntilRetry() {
        val a = startApp(own)
        // Gives retry a page to reload. A sub-resource error leaves the page as it is. A
        // main-frame error swaps the refresh layout for the offline screen, and retry swaps them
        // back and reloads this entry.
        shadowOf(a.web()).pushEntryToHistory("$own/orders")   // a page followed
        a.loadError(mainFrame = false)
        assertFalse(a.shown(R.id.offline))
        a.loadError(mainFrame = true)
        assertTrue(a.shown(R.id.offline) && a.shown(R.id.offConnect))
        assertFalse(a.shown(R.id.refresh))

        a.requireViewById<View>(R.id.retry).performClick()
        assertFalse(a.shown(R.id.offline))
        assertTrue(a.shown(R.id.refresh))
        assertEquals("$own/orders", shadowOf(a.web()).lastLoadedUrl)
    }

    /**
     * Finds the dialog's input by type, depth first through the view tree.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /**
     * Types the address into the server dialog, confirms it and waits until the dialog has closed.
     */
    private fun MainActivity.askServer(address: String) {
        requireViewById<View>(R.id.server).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.editText()!!.setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
    }

    @Test
    fun theServerDialogSavesAndLoadsAnHttpAddress() {
        val a = startApp()
        // An ftp address changes nothing; an https one with a trailing slash is loaded and saved
        // without the slash.
        a.askServer("ftp://files.example")
        assertEquals(MainActivity.DEFAULT_URL, shadowOf(a.web()).lastLoadedUrl)
        a.askServer("https://other.example/")
        assertEquals("https://other.example", shadowOf(a.web()).lastLoadedUrl)
        assertEquals("https://other.example", a.getSharedPreferences("workapp", 0).getString("url", null))
    }

    /**
     * Open mode for a single MIME type without capture, enough for the chooser to pick its picker
     * type.
     */
    private fun accepting(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun aFileInputGetsAPickedPhotoOrTheCamerasOrNull() {
        val a = startApp(own)
        // Starts as an empty array, not null, so the later assertNull shows that the cancel really
        // handed null.
        var handed: Array<Uri>? = emptyArray()
        // onShowFileChooser must take the request (true); the chooser it starts for result is
        // returned.
        fun choose(type: String): Intent {
            assertTrue(shadowOf(a.web()).webChromeClient.onShowFileChooser(a.web(), { handed = it }, accepting(type)))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        fun Intent.camera() = getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent

        val chooser = choose("image/*")
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chooser.camera().action)
        // The capture writes to a content Uri of the app's files authority, under /camera/.
        val photo = chooser.camera().getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.garmelio.work.files", photo.authority)
        assertTrue(photo.path!!.startsWith("/camera/"))
        val picked = Uri.parse("content://media/external/images/1")
        // A result with data hands that Uri to the page.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), handed)

        val shot = choose("image/*")
        // RESULT_OK without data is taken as the camera's photo, so the capture's output Uri is
        // handed instead.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(shot.camera().getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), handed)
        shadowOf(a).receiveResult(choose("image/*"), Activity.RESULT_CANCELED, null)
        assertNull(handed)
        assertEquals("*/*", choose("video/mp4").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun thePageGetsTheCameraOnceAllowedAndIsAnsweredOnLocation() {
        val a = startApp(own)
        val chrome = shadowOf(a.web()).webChromeClient
        var answer = ""
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(own)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "granted" }
            override fun deny() { answer = "denied" }
        }
        // onPermissionRequest asks for CAMERA, and the answer is fed back under the same request
        // code.
        fun ask(result: Int) {
            chrome.onPermissionRequest(request)
            val asked = shadowOf(a).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        }
        // A denied CAMERA denies the page's request, and a granted one grants it.
        ask(PackageManager.PERMISSION_DENIED)
        assertEquals("denied", answer)
        ask(PackageManager.PERMISSION_GRANTED)
        assertEquals("granted", answer)

        var allowed = false
        // A location prompt asks for ACCESS_FINE_LOCATION, and the callback already says allow,
        // with no permission result fed back.
        chrome.onGeolocationPermissionsShowPrompt(own, GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertTrue(allowed)
    }
}
