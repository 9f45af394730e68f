package belmetor

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the server of the rewards and trips data API (BelmetorServiceImp's backend), which
 * can't be had here. It listens on localhost and serves only the records it is given:
 * GET rewards; GET trips (those starting between dateFrom and dateTo, yyyy-MM-dd in UTC, both
 * days included, at most pageSize); GET trips/{id}; POST trips/{id}/confirm, which sets the trip's
 * state to "confirmed" or "rejected" as the body's state says and answers the trip. An unknown trip
 * or path answers 404, a malformed request 400; while [failure] is set, every request answers that status.
 */
class BelmetorServer(port: Int = 0) : AutoCloseable {
    private val rewards = CopyOnWriteArrayList<JsonObject>()
    private val trips = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Each request as "METHOD path?query", in the order received. */
    val requests = CopyOnWriteArrayList<String>()
    @Volatile var failure: Int? = null
    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun addReward(json: String) { rewards.add(JsonParser.parseString(json).asJsonObject) }

    fun addTrip(json: String) { trips.add(JsonParser.parseString(json).asJsonObject) }

    fun trip(id: String): JsonObject? = trips.firstOrNull { it.get("id")?.asString == id }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add("${exchange.requestMethod} ${uri.path}" + (uri.rawQuery?.let { "?$it" } ?: ""))
        val query = uri.query?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") } ?: emptyMap()
        val path = uri.path.trim('/').split('/')
        val failing = failure
        val (status, body) = try { route(exchange, path, query, failing) } catch (e: RuntimeException) { 400 to "" }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: List<String>, query: Map<String, String>, failing: Int?): Pair<Int, String> =
        when {
            failing != null -> failing to "{\"error\":\"failure $failing\"}"
            exchange.requestMethod == "GET" && path == listOf("rewards") -> 200 to JsonArray().apply { rewards.forEach { add(it) } }.toString()
            exchange.requestMethod == "GET" && path == listOf("trips") -> 200 to listTrips(query).toString()
            exchange.requestMethod == "GET" && path.size == 2 && path[0] == "trips" -> trip(path[1])?.let { 200 to it.toString() } ?: (404 to "")
            exchange.requestMethod == "POST" && path.size == 3 && path[0] == "trips" && path[2] == "confirm" -> {
                val state = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject.get("state").asBoolean
                trip(path[1])?.let { it.addProperty("state", if (state) "confirmed" else "rejected"); 200 to it.toString() } ?: (404 to "")
            }
            else -> 404 to ""
        }

    private fun listTrips(query: Map<String, String>): JsonArray {
        val from = query["dateFrom"]?.let { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() } ?: Long.MIN_VALUE
        val to = query["dateTo"]?.let { LocalDate.parse(it).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() } ?: Long.MAX_VALUE
        val started = { trip: JsonObject -> trip.getAsJsonObject("aggregations")?.getAsJsonObject("start")?.get("time")?.asLong ?: 0L }
        return JsonArray().apply {
            trips.filter { started(it) in from until to }.take(query["pageSize"]?.toInt() ?: Int.MAX_VALUE).forEach { add(it) }
        }
    }
}
