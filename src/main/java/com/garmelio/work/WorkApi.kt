package com.garmelio.work

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The work server's device API, called with the device cookie. A non-2xx answer throws. */
class WorkApi(private val url: String, private val token: String) {

    /** The people list: a JSON array of {id, name, pin_hash}. */
    fun people(): String = call("GET", "/api/device/people", null)

    /** Returns how many of the items the server accepted. */
    fun sendSessions(items: List<JSONObject>) = send("/api/device/sessions", items)

    fun sendScans(items: List<JSONObject>) = send("/api/device/scans", items)

    private fun send(path: String, items: List<JSONObject>) =
        JSONObject(call("POST", path, JSONArray(items).toString())).getInt("accepted")

    private fun call(method: String, path: String, body: String?): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 8000
            c.readTimeout = 15000
            c.setRequestProperty("Cookie", "garmelio_device=$token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            if (c.responseCode !in 200..299) throw IOException("$method $path: HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
