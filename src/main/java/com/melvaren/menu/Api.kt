package com.melvaren.menu

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * Canlı veri çekme — token'la (Bearer). Okuma amaçlı.
 */
object Api {
    /**
     * Every request URL is this prefix plus a path; because it is an internal var, code in the
     * same module can replace it before the calls run.
     */
    internal var BASE = "https://staff-api.example"

    /**
     * Thrown for both 401 and 403, unlike the generic exception used for other non-2xx codes, so
     * callers can tell an auth failure apart.
     */
    class Unauthorized : Exception("401")

    data class Call(val id: Int, val tableName: String, val type: String)
    data class Order(val id: Int, val tableName: String, val itemCount: Int, val total: Double, val source: String)

    // Garson çağrıları
    fun calls(token: String): List<Call> {
        val arr = getArray("/api/staff/calls", token)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Missing fields fall back to defaults: id 0, table name "Masa", type "CALL".
            Call(o.optInt("id"), o.optString("tableName", "Masa"), o.optString("type", "CALL"))
        }
    }

    // Yeni siparişler
    fun newOrders(token: String): List<Order> {
        val arr = getArray("/api/staff/orders?status=NEW", token)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing total becomes 0.0 and a missing source becomes "CUSTOMER".
            Order(
                o.optInt("id"),
                o.optString("tableName", "Masa"),
                o.optInt("itemCount"),
                o.optDouble("total", 0.0),
                o.optString("source", "CUSTOMER")
            )
        }
    }

    /**
     * Blocks the calling thread for up to 8000 ms to connect and 8000 ms to read, and the body
     * must be a JSON array or the JSONArray constructor throws.
     */
    private fun getArray(path: String, token: String): JSONArray {
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        try {
            val code = conn.responseCode
            if (code == 401 || code == 403) throw Unauthorized()
            // For example, status 500 becomes Exception("HTTP 500").
            if (code !in 200..299) throw Exception("HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONArray(text)
        } finally {
            // Runs on success and on every throw, including Unauthorized.
            conn.disconnect()
        }
    }
}
