package com.garmelio.work

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's connection, the cached people list, the worker signed in offline and the two
 * upload queues ("sessions" and "scans"), kept in preferences of their own so they survive a
 * restart.
 */
class WorkStore(context: Context) {

    companion object {
        // refreshCache's thread and the UI thread both change the queues
        private val lock = Any()
    }

    private val prefs = context.getSharedPreferences("workstore", Context.MODE_PRIVATE)

    var url: String
        get() = prefs.getString("url", "") ?: ""
        set(value) = prefs.edit().putString("url", value).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value).apply()

    val configured get() = url.isNotEmpty() && token.isNotEmpty()

    /** The people list as the JSON array text the server sent. */
    var people: String
        get() = prefs.getString("people", "[]") ?: "[]"
        set(value) = prefs.edit().putString("people", value).apply()

    var offlineUserId: Int
        get() = prefs.getInt("offlineUserId", 0)
        set(value) = prefs.edit().putInt("offlineUserId", value).apply()

    var offlineUserName: String
        get() = prefs.getString("offlineUserName", "") ?: ""
        set(value) = prefs.edit().putString("offlineUserName", value).apply()

    var pinFailures: Int
        get() = prefs.getInt("pinFailures", 0)
        set(value) = prefs.edit().putInt("pinFailures", value).apply()

    var pinLockedUntil: Long
        get() = prefs.getLong("pinLockedUntil", 0)
        set(value) = prefs.edit().putLong("pinLockedUntil", value).apply()

    fun enqueueSession(event: String, userId: Int, pin: String = "", locked: Boolean = false) =
        append("sessions", JSONObject().put("event", event).put("user_id", userId)
            .put("pin", pin).put("locked", locked))

    fun enqueueScan(code: String, userId: Int) =
        append("scans", JSONObject().put("code", code).put("user_id", userId))

    fun queued(queue: String) = read(queue).length()

    /** The queued items, oldest first, left in the queue. */
    fun peek(queue: String): List<JSONObject> = read(queue).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Removes the oldest [count] items: those the server accepted. */
    fun drop(queue: String, count: Int) = synchronized(lock) {
        val a = read(queue)
        val rest = JSONArray()
        for (i in count until a.length()) rest.put(a.get(i))
        write(queue, rest)
    }

    private fun append(queue: String, item: JSONObject) = synchronized(lock) {
        write(queue, read(queue).put(item.put("at", System.currentTimeMillis())))
    }

    private fun read(queue: String) = JSONArray(prefs.getString(queue, "[]"))

    private fun write(queue: String, items: JSONArray) = prefs.edit().putString(queue, items.toString()).apply()
}
