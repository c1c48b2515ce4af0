/*
 * Stand-in for the staff API server (https://staff-api.example), which cannot be had here.
 * A small HTTP server on 127.0.0.1 that serves exactly the two calls Api makes, computed from the
 * calls and orders it holds:
 *   GET /api/staff/calls                 every call held
 *   GET /api/staff/orders?status=<S>     every order held whose status is S
 * A request whose bearer token is not the one held gets 401. What it holds is a JSON object
 *   {"token": "...", "calls": [{"id", "tableName", "type"}],
 *    "orders": [{"id", "tableName", "itemCount", "total", "source", "status"}]}
 * read from a file or given by a test, which may replace it while the server runs.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class StaffApiStub(@Volatile var data: JSONObject) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    @Volatile var requests = 0

    init {
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        requests++
        val held = data
        val status = ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("status=") }?.substringAfter('=')
        val body = when {
            ex.requestMethod != "GET" -> null
            ex.requestURI.path == "/api/staff/calls" -> held.optJSONArray("calls") ?: JSONArray()
            ex.requestURI.path == "/api/staff/orders" && status != null -> {
                val orders = held.optJSONArray("orders") ?: JSONArray()
                JSONArray((0 until orders.length()).map { orders.getJSONObject(it) }
                    .filter { it.optString("status") == status })
            }
            else -> null
        }
        val code = when {
            body == null -> 404
            ex.requestHeaders.getFirst("Authorization") != "Bearer " + held.optString("token") -> 401
            else -> 200
        }
        val bytes = (if (code == 200) body.toString() else "{}").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        fun fromFile(path: String) = StaffApiStub(JSONObject(File(path).readText()))
    }
}
