// Stand-in for the ledger backend, a server that can't be had here. It serves only what the app
// calls, GET /backend/get_admin_aggregated_numbers.php, on 127.0.0.1, from a plain text file of
// entries, one a line: admin_id session_id number amount. The file is read anew at each request.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class LedgerBackendStub(private val entries: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/backend/"

    init {
        server.createContext("/backend/get_admin_aggregated_numbers.php") { exchange ->
            // A parameter left out filters nothing.
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to it.substringAfter("=") }
            val sums = LinkedHashMap<String, Int>()
            entries.readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 4 }
                .filter { (admin, session) ->
                    query["admin_id"].let { it == null || it == admin } &&
                        query["session_id"].let { it == null || it == session }
                }
                .forEach { (_, _, number, amount) -> sums[number] = (sums[number] ?: 0) + amount.toInt() }
            val dataList = JSONArray()
            sums.forEach { (number, amount) -> dataList.put(JSONObject().put("number", number).put("amount", amount)) }
            val body = JSONObject().put("status", "success").put("data_list", dataList).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
