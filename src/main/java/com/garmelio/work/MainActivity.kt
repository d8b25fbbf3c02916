/*
 * Hosts the server's web app in a WebView and switches to a native offline screen when a
 * main-frame load fails. A QR scan in "device" mode stores the server URL and token, sets a device
 * cookie and starts refreshCache. In "work" mode the scanned code is queued for the offline worker
 * who is signed in. refreshCache runs on a background thread under one shared lock: it fetches the
 * people list, sends the queued sessions and scans, then redraws the offline screen if it is
 * showing. A pinger checks the server's login page every 20 seconds, updates the status dot and
 * calls refreshCache when anything is queued.
 */
package com.garmelio.work

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.garmelio.work.databinding.ActivityMainBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-screen WebView of the configured server, with a native offline screen:
 * name buttons loaded from the cached people list, a PIN entry, sign out and
 * a QR scan whose codes are queued. Sessions and scans queue until the next
 * connection. A device is connected by scanning a QR code that carries the
 * server URL and a token.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Used by serverUrl when the "url" preference is absent or null.
         */
        const val DEFAULT_URL = "https://laundry.example"
        private val uploading = Any()   // one refreshCache at a time sends the queues
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var store: WorkStore

    /**
     * Set in onShowFileChooser and cleared after the chooser returns, so each WebView callback is
     * answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Camera output target made before the chooser opens; used as the result when the returned
     * intent carries no data URI.
     */
    private var cameraUri: Uri? = null
    private var scanMode = "device"   // "device" = connection QR, "work" = work scan QR
    /**
     * WebView permission request waiting for the runtime permission dialog; null when the dialog
     * was launched from the geolocation prompt.
     */
    private var pendingPermission: PermissionRequest? = null
    /**
     * Person whose name was tapped on the offline screen; offlineSignIn checks the typed PIN
     * against this entry.
     */
    private var pendingPerson: JSONObject? = null

    /**
     * A cancelled scan gives null contents and is ignored. scanMode is set just before each launch
     * and decides where the result goes.
     */
    private val scanner = registerForActivityResult(ScanContract()) { r ->
        val contents = r.contents ?: return@registerForActivityResult
        if (scanMode == "device") connectFromQr(contents) else offlineScanned(contents)
    }

    private val chooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = if (res.resultCode != RESULT_OK) null else
            res.data?.data?.let { arrayOf(it) } ?: cameraUri?.let { arrayOf(it) }
        // Answer first, then clear both fields, so the next chooser starts without stale state.
        fileCallback?.onReceiveValue(data)
        fileCallback = null
        cameraUri = null
    }

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        pendingPermission?.let {
            // All requested resources are granted only if every runtime permission in the batch
            // was granted; a single refusal denies the whole request.
            if (granted.values.all { ok -> ok }) it.grant(it.resources) else it.deny()
        }
        pendingPermission = null
    }

    /**
     * Read from preferences on every access, so a URL saved by askServer or connectFromQr takes
     * effect at once for link checks, retry and ping.
     */
    private val serverUrl get() = prefs.getString("url", DEFAULT_URL) ?: DEFAULT_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences("workapp", MODE_PRIVATE)
        store = WorkStore(this)
        // Set before the first load so the initial page request already carries the device cookie.
        if (store.configured) setDeviceCookie()

        val s = binding.web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.allowFileAccess = false
        s.userAgentString = s.userAgentString + " Garmelio/1.0"
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.web, false)

        binding.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val url = request.url
                val ours = Uri.parse(serverUrl).host
                if (url.host == ours) return false
                startActivity(Intent(Intent.ACTION_VIEW, url))
                return true
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failures of images or scripts are ignored; only a failed main page switches to
                // the offline screen.
                if (request.isForMainFrame) showOffline(true)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                setServerDot(true)
                binding.refresh.isRefreshing = false
                // Persists cookies the page may have set.
                CookieManager.getInstance().flush()
            }
        }

        binding.web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A chooser still open from before is answered with null before its callback is
                // replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // If any accepted type is video, the picker offers all types; otherwise it offers
                // only images.
                val acceptsVideo = params.acceptTypes.any { it.startsWith("video") }
                val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
                    .setType(if (acceptsVideo) "*/*" else "image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                // A new timestamped file under cache/camera for each attempt. The authority
                // "$packageName.files" must match the FileProvider declared for the app.
                cameraUri = FileProvider.getUriForFile(
                    this@MainActivity, "$packageName.files",
                    File(dir, "photo_${System.currentTimeMillis()}.jpg")
                )
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The system chooser lists the content picker and adds the camera capture as an
                // extra option.
                chooser.launch(
                    Intent.createChooser(pickIntent, getString(R.string.choose_photo))
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                )
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                val needed = mutableListOf<String>()
                // Only video capture maps to a runtime permission (CAMERA). A request for other
                // resources leaves missing empty and is granted at once.
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    needed += Manifest.permission.CAMERA
                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) request.grant(request.resources)
                else {
                    pendingPermission = request
                    permissions.launch(missing.toTypedArray())
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback
            ) {
                val ok = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (!ok) permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                // The origin is allowed right away, without waiting for the location dialog, and
                // the choice is not retained.
                callback.invoke(origin, true, false)
            }
        }

        binding.refresh.setOnRefreshListener { binding.web.reload() }
        // Retries the page that failed, or the server root if the WebView never had a URL.
        binding.retry.setOnClickListener { showOffline(false); binding.web.loadUrl(binding.web.url ?: serverUrl) }
        binding.server.setOnClickListener { askServer() }
        wireOffline()
        if (store.configured) refreshCache()

        onBackPressedDispatcher.addCallback(this) {
            // Back walks the WebView history first and closes the activity only when there is
            // none.
            if (binding.web.canGoBack()) binding.web.goBack() else finish()
        }

        // A fresh start loads the server; recreation restores the saved WebView history instead.
        if (savedInstanceState == null) binding.web.loadUrl(serverUrl)
        else binding.web.restoreState(savedInstanceState)

        // The dot starts off until a page finishes loading or the pinger reaches the server.
        setServerDot(false)
        binding.root.post(pinger)
    }

    /**
     * Swaps the offline panel and the pull-to-refresh WebView container. The dot follows, and the
     * offline view is rebuilt only when shown.
     */
    private fun showOffline(show: Boolean) {
        binding.offline.visibility = if (show) View.VISIBLE else View.GONE
        binding.refresh.visibility = if (show) View.GONE else View.VISIBLE
        binding.refresh.isRefreshing = false
        setServerDot(!show)
        if (show) renderOffline()
    }

    // ---- connection ----

    /** Sets the device token cookie for the configured server. */
    private fun setDeviceCookie() {
        val secure = if (store.url.startsWith("https")) "; Secure" else ""
        CookieManager.getInstance().setCookie(
            store.url,
            "garmelio_device=${store.token}; Path=/; SameSite=Lax$secure"
        )
        CookieManager.getInstance().flush()
    }

    private fun connectFromQr(contents: String) {
        try {
            val j = JSONObject(contents)
            val url = j.optString("url").trimEnd('/')
            val token = j.optString("token")
            if (!url.startsWith("http") || !token.contains('.')) throw IllegalArgumentException()
            store.url = url
            store.token = token
            // Writes the preference as well as the store, so serverUrl follows the scanned server.
            prefs.edit().putString("url", url).apply()
            setDeviceCookie()
            refreshCache()
            Toast.makeText(this, getString(R.string.connected_ok, url), Toast.LENGTH_LONG).show()
            showOffline(false)
            binding.web.loadUrl(url)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.bad_qr, Toast.LENGTH_LONG).show()
        }
    }

    /** People list + queued-work uploads, best effort; failures are ignored. */
    private fun refreshCache() {
        if (!store.configured) return
        // Each call starts a new thread. The shared lock makes concurrent refreshes wait, so two
        // threads never send the same queue at once. If the people fetch throws, the queues are
        // not sent in that round.
        thread {
            synchronized(uploading) {
                try {
                    val api = WorkApi(store.url, store.token)
                    store.people = api.people()
                    val sessions = store.peek("sessions")
                    if (sessions.isNotEmpty()) store.drop("sessions", api.sendSessions(sessions))
                    val scans = store.peek("scans")
                    if (scans.isNotEmpty()) store.drop("scans", api.sendScans(scans))
                    // The redraw runs on the UI thread and only when the offline panel is visible.
                    runOnUiThread { if (binding.offline.visibility == View.VISIBLE) renderOffline() }
                } catch (e: Exception) {
                    // server unreachable: keep the queue, retry next time
                }
            }
        }
    }

    // ---- offline fallback screen ----

    private fun peopleJson(): JSONArray = try {
        // Any parse failure yields an empty list, which renderOffline shows as the "no people"
        // message.
        JSONArray(store.people)
    } catch (e: Exception) {
        JSONArray()
    }

    private fun renderOffline() {
        // The connect button appears only while no server is configured.
        binding.offConnect.visibility = if (store.configured) View.GONE else View.VISIBLE
        // offlineUserId 0 means nobody is signed in offline.
        val worker = store.offlineUserId != 0
        binding.offWho.text = if (worker) getString(R.string.off_signed_in, store.offlineUserName)
            else getString(R.string.off_pick_name)
        binding.offNames.removeAllViews()
        binding.offSignOut.visibility = if (worker) View.VISIBLE else View.GONE
        binding.offScan.visibility = if (worker) View.VISIBLE else View.GONE
        binding.offQueued.text = getString(R.string.off_queued, store.queued("scans"))
        binding.offPinWrap.visibility = View.GONE
        binding.offSignIn.visibility = View.GONE
        // Name buttons are built only when a server is configured and nobody is signed in; every
        // other view above has already been reset.
        if (worker || !store.configured) return
        val people = peopleJson()
        if (people.length() == 0) {
            binding.offWho.text = getString(R.string.off_no_people)
            return
        }
        for (i in 0 until people.length()) {
            val p = people.getJSONObject(i)
            val b = MaterialButton(
                this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
            )
            b.text = p.optString("name")
            b.textSize = 20f
            // 56 dp converted to pixels; at density 2.0 that is 112 px.
            b.minHeight = (56 * resources.displayMetrics.density).toInt()
            // A tap only selects the person and opens the PIN field; the PIN is checked when the
            // sign-in button is pressed.
            b.setOnClickListener {
                pendingPerson = p
                binding.offPinWrap.visibility = View.VISIBLE
                binding.offSignIn.visibility = View.VISIBLE
                binding.offPin.setText("")
                binding.offPin.requestFocus()
                binding.offSignIn.text = "${getString(R.string.off_sign_in)}${p.optString("name")}"
            }
            binding.offNames.addView(b)
        }
    }

    private fun offlineSignIn() {
        val p = pendingPerson ?: return
        val now = System.currentTimeMillis()
        if (store.pinLockedUntil > now) {
            // Whole minutes left, rounded up by integer division plus one. For example, 90,000 ms
            // left gives 1 + 1 = 2 minutes.
            toast(getString(R.string.off_locked, ((store.pinLockedUntil - now) / 60000 + 1).toInt()))
            return
        }
        val entered = binding.offPin.text?.toString()?.trim().orEmpty()
        // Only a four-character entry is checked against the person's pin_hash; any other length
        // counts as a failure.
        if (entered.length == 4 && Pin.verify(entered, p.optString("pin_hash"))) {
            store.pinFailures = 0
            store.offlineUserId = p.optInt("id")
            store.offlineUserName = p.optString("name")
            // The sign-in joins the session queue, and refreshCache below tries to send it at
            // once.
            store.enqueueSession("sign_in", store.offlineUserId, entered)
            pendingPerson = null
            renderOffline()
            refreshCache()
        } else {
            // One failure counter is shared by all people and reset on any successful sign-in.
            store.pinFailures += 1
            // five strikes, ten-minute local lockout
            val lock = store.pinFailures >= 5
            store.enqueueSession("pin_failed", p.optInt("id"), entered.take(8), lock)
            if (lock) {
                // The fifth failure sets a 600,000 ms lock and resets the counter, so another
                // lockout takes five more failures.
                store.pinLockedUntil = now + 10 * 60 * 1000
                store.pinFailures = 0
                toast(getString(R.string.off_locked, 10))
            } else toast(getString(R.string.off_wrong_pin))
            binding.offPin.setText("")
        }
    }

    private fun offlineSignOut() {
        // Does nothing when nobody is signed in, so no sign_out is queued for user 0.
        if (store.offlineUserId == 0) return
        store.enqueueSession("sign_out", store.offlineUserId)
        store.offlineUserId = 0
        store.offlineUserName = ""
        renderOffline()
        refreshCache()
    }

    private fun offlineScanned(code: String) {
        // Scans are accepted only for a signed-in offline worker; the scan button is hidden
        // otherwise.
        if (store.offlineUserId == 0) return
        store.enqueueScan(code, store.offlineUserId)
        toast(getString(R.string.off_scanned, code.take(40)))
        renderOffline()        // refresh the queued count
        refreshCache()
    }

    /**
     * Each scan button sets scanMode right before launch. Device scans are silent; work scans
     * beep.
     */
    private fun wireOffline() {
        binding.offConnect.setOnClickListener {
            scanMode = "device"
            scanner.launch(ScanOptions().setOrientationLocked(false).setBeepEnabled(false))
        }
        binding.offSignIn.setOnClickListener { offlineSignIn() }
        binding.offSignOut.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.off_sure)
                .setPositiveButton(R.string.ok) { _, _ -> offlineSignOut() }
                .setNegativeButton(R.string.cancel, null).show()
        }
        binding.offScan.setOnClickListener {
            scanMode = "work"
            scanner.launch(ScanOptions().setOrientationLocked(false).setBeepEnabled(true))
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ---- server dot: poll the login page ----

    private fun setServerDot(on: Boolean) {
        binding.srvdot.text = getString(if (on) R.string.srv_on else R.string.srv_off)
        binding.srvdot.setTextColor(getColor(if (on) R.color.green else R.color.red))
    }

    private val pinger = object : Runnable {
        override fun run() {
            thread {
                val ok = try {
                    // A HEAD request to /login with redirects not followed, and 4-second connect
                    // and read timeouts. Any 2xx or 3xx response counts as reachable, so a
                    // redirect also turns the dot on.
                    val c = URL("$serverUrl/login").openConnection() as HttpURLConnection
                    c.connectTimeout = 4000
                    c.readTimeout = 4000
                    c.requestMethod = "HEAD"
                    c.instanceFollowRedirects = false
                    c.responseCode in 200..399
                } catch (e: Exception) {
                    false
                }
                runOnUiThread {
                    setServerDot(ok)
                    // back online: flush the offline queue to the server
                    if (ok && (store.queued("scans") > 0 || store.queued("sessions") > 0)) {
                        refreshCache()
                    }
                }
            }
            // Reschedules on the main thread every 20 seconds whatever the result; the network
            // check runs on its own thread, so the next post does not wait for it.
            binding.root.postDelayed(this, 20_000)
        }
    }

    // ---- manual server dialog ----

    private fun askServer() {
        // Prefilled with the current preference URL. On OK, trailing slashes are trimmed, and
        // input that does not start with "http" is dropped silently.
        val input = EditText(this).apply {
            setText(serverUrl)
            setSingleLine()
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.server_title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val u = input.text.toString().trim().trimEnd('/')
                if (u.startsWith("http")) {
                    // Only the preference changes. The stored URL, token and device cookie stay as
                    // they were, so refreshCache keeps using the server from the last QR scan.
                    prefs.edit().putString("url", u).apply()
                    showOffline(false)
                    binding.web.loadUrl(u)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Keep the WebView's state across activity recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.web.saveState(outState)
    }

    override fun onDestroy() {
        // Stops the ping loop so it no longer posts to a destroyed activity.
        binding.root.removeCallbacks(pinger)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Flushes cookies to storage whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }
}
