/*
 * Stand-in for the OpenStreetMap servers the app asks (Overpass mirrors and Nominatim), which
 * can't be reached here. A small HTTP server on loopback that answers from a small stops data
 * file (kochi-stops.csv beside this file): Overpass QL statements are filtered by their
 * around:radius, their tag and name conditions and the "out" limit; Nominatim searches match
 * every word of q against the stop's display name. Point the app at it with the settings
 * commuterhub.overpass.urls and commuterhub.nominatim.url (see README).
 */
package osm

import com.example.servicestatusapp.TransitUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class OsmStandInServer(stopsFile: File = File("stubs/osm/kochi-stops.csv")) {
    private class Stop(val id: Long, val name: String, val lat: Double, val lon: Double, val tagKey: String, val tagValue: String, val place: String)

    private val stops = stopsFile.readLines().drop(1).filter { it.isNotBlank() }.map { line ->
        val cells = line.split(",")
        Stop(cells[0].toLong(), cells[1], cells[2].toDouble(), cells[3].toDouble(), cells[4].substringBefore("="), cells[4].substringAfter("="), cells[5])
    }
    private var server: HttpServer? = null

    /** Base URL, e.g. http://127.0.0.1:PORT, once started. */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): OsmStandInServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/interpreter") { answer(it, overpass(form(it.requestBody.readBytes().decodeToString())["data"].orEmpty())) }
            createContext("/search") { answer(it, nominatim(form(it.requestURI.rawQuery.orEmpty()))) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun form(encoded: String) = encoded.split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private val statement = Regex("""^\s*(node|way)\(around:([\d.]+),\s*([-\d.]+),\s*([-\d.]+)\)(.*);\s*$""")
    private val tagEquals = Regex("""\["([^"~]+)"="([^"]*)"]""")
    private val nameMatches = Regex("""\["name"~"((?:[^"\\]|\\.)*)",i]""")
    private val keyMatches = Regex("""\[~"([^"]+)"~"\."]""")

    /** Runs each node statement of an Overpass QL query over the stops; ways match nothing here. */
    private fun overpass(query: String): String {
        val found = LinkedHashMap<Long, Stop>()
        for (line in query.lines()) {
            val match = statement.find(line) ?: continue
            val (kind, radius, lat, lon, conditions) = match.destructured
            if (kind != "node") continue
            val tags = tagEquals.findAll(conditions).map { it.groupValues[1] to it.groupValues[2] }.toList()
            val name = nameMatches.find(conditions)?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\")
                ?.let { Regex(it, RegexOption.IGNORE_CASE) }
            val keys = keyMatches.find(conditions)?.groupValues?.get(1)?.let { Regex(it) }
            stops.filter { stop ->
                TransitUtils.haversineDistance(lat.toDouble(), lon.toDouble(), stop.lat, stop.lon) * 1000 <= radius.toDouble() &&
                    tags.all { (k, v) -> stop.tagKey == k && stop.tagValue == v } &&
                    (name == null || name.containsMatchIn(stop.name)) &&
                    (keys == null || keys.matches(stop.tagKey))
            }.forEach { found.putIfAbsent(it.id, it) }
        }
        val limit = Regex("""out\s+\w+\s+(\d+)\s*;""").find(query)?.groupValues?.get(1)?.toInt() ?: Int.MAX_VALUE
        val elements = JSONArray()
        // Like Overpass, the union comes out in id order.
        found.values.sortedBy { it.id }.take(limit).forEach { stop ->
            elements.put(JSONObject().put("type", "node").put("id", stop.id).put("lat", stop.lat).put("lon", stop.lon)
                .put("tags", JSONObject().put("name", stop.name).put(stop.tagKey, stop.tagValue)))
        }
        return JSONObject().put("elements", elements).toString()
    }

    private fun nominatim(params: Map<String, String>): String {
        val words = params["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val results = JSONArray()
        stops.map { it to "${it.name}, ${it.place}, Kerala, India" }
            .filter { (_, display) -> words.isNotEmpty() && words.all { it in display.lowercase() } }
            .take(params["limit"]?.toIntOrNull() ?: 10)
            .forEach { (stop, display) ->
                results.put(JSONObject().put("display_name", display).put("lat", stop.lat.toString()).put("lon", stop.lon.toString()))
            }
        return results.toString()
    }
}
