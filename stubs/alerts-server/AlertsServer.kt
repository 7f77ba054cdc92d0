/*
 * Stand-in for the alerts API server (it can't be had here): a small working replacement of the
 * calls that com.allarix.api.ApiService makes, on 127.0.0.1, keeping its state in memory. Its
 * station, firefighters, settings and first alerts come from station.json beside it.
 * Start: see README.md (the port is the one argument, 8080 if none).
 */
package alertsapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

class Firefighter(val id: String, val full_name: String, val pin: String, val roles: List<String>) {
    var token: String? = null
    var device: String? = null
}

class Alert(val id: String, val type: String, val intensity: Int, val comment: String?, val created: Long,
            val cancelUntil: Long, val userId: String?, var status: String, val attended: MutableList<String>,
            val notAttended: MutableList<String>, val notAnswered: MutableList<String>) {
    val delivered = mutableSetOf<String>()
    val viewed = mutableSetOf<String>()
    var cancelled: Long? = null
    var cancelledBy: String? = null
}

class HttpError(val code: Int, message: String) : Exception(message)

class AlertsServer(port: Int, private val dataFile: File = File("stubs/alerts-server/station.json")) {
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    lateinit var station: String
    lateinit var firefighters: List<Firefighter>
    lateinit var settings: JsonObject
    lateinit var colors: JsonObject
    private var cancelMinutes = 5L
    val alerts = mutableListOf<Alert>()

    /** Requests that start with one of these, e.g. "GET settings", are dropped unanswered, as a failed network drops them. */
    val dropped: MutableSet<String> = java.util.concurrent.CopyOnWriteArraySet()

    init {
        reset()
        server.createContext("/v1/") { exchange -> handle(exchange) }
    }

    fun start(): AlertsServer { server.start(); return this }

    /** Loads the station again from the data file, dropping every change since. */
    @Synchronized
    fun reset() {
        val data = gson.fromJson(dataFile.readText(), JsonObject::class.java)
        station = data.getAsJsonObject("fire_station").get("title").asString
        firefighters = data.getAsJsonArray("firefighters").map { gson.fromJson(it, Firefighter::class.java) }
        settings = data.getAsJsonObject("settings")
        colors = data.getAsJsonObject("colors")
        cancelMinutes = data.get("cancel_minutes").asLong
        alerts.clear()
        dropped.clear()
        for (seed in data.getAsJsonArray("alerts").map { it.asJsonObject }) {
            fun ids(key: String) = seed.getAsJsonArray(key).map { it.asString }.toMutableList()
            val created = parseDate(seed.get("created_at").asString)
            val alert = Alert(seed.get("id").asString, seed.get("type").asString, seed.get("intensity").asInt,
                seed.get("comment")?.asString, created, created + cancelMinutes * 60_000,
                seed.get("user")?.takeUnless { it.isJsonNull }?.asString, seed.get("status").asString,
                ids("attended"), ids("notAttended"), ids("notAnswered"))
            seed.getAsJsonObject("cancellation")?.let {
                alert.cancelled = parseDate(it.get("date").asString)
                alert.cancelledBy = it.get("by").asString
            }
            alerts.add(alert)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/v1/")
        if (dropped.any { "${exchange.requestMethod} $path".startsWith(it) }) return exchange.close()
        var code = 200
        val answer: Any = try {
            synchronized(this) { route(exchange.requestMethod, path, exchange) }
        } catch (e: HttpError) {
            code = e.code
            mapOf("message" to e.message)
        } catch (e: Exception) {
            code = 400
            mapOf("message" to "Bad request: $e")
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): Any {
        val body = { gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) }
        val parts = path.split("/")
        if (method == "POST" && path == "firefighters/pin") return signIn(body())
        val caller = exchange.requestHeaders.getFirst("Authorization")?.let { token -> firefighters.find { it.token == token } }
            ?: throw HttpError(401, "Unauthorized")
        return when {
            method == "PUT" && path == "firefighters/device" -> {
                caller.device = body().get("device_token").asString
                mapOf("message" to "Device updated")
            }
            method == "DELETE" && parts.size == 3 && parts[0] == "firefighters" && parts[2] == "pin" -> {
                if (URLDecoder.decode(parts[1], "UTF-8") != caller.id) throw HttpError(403, "Forbidden")
                caller.token = null
                mapOf("message" to "Device unlinked")
            }
            method == "GET" && path == "security/me" -> mapOf("roles" to caller.roles)
            method == "GET" && path == "settings" -> settings
            method == "GET" && path == "alerts" -> list(exchange.requestURI.rawQuery)
            method == "POST" && path == "alerts" -> send(caller, body())
            parts.size == 2 && parts[0] == "alerts" -> {
                val alert = alerts.find { it.id == parts[1] } ?: throw HttpError(404, "Alert not found")
                if (method == "GET") toJson(alert) else if (method == "PUT") answer(caller, alert, body()) else throw HttpError(405, "Method not allowed")
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun signIn(body: JsonObject): Any {
        val firefighter = firefighters.find { it.pin == body.get("pin")?.asString } ?: throw HttpError(401, "Invalid PIN")
        firefighter.token = UUID.randomUUID().toString()
        firefighter.device = body.get("device")?.asString
        return mapOf("token" to firefighter.token, "roles" to firefighter.roles, "id" to firefighter.id)
    }

    private fun list(query: String?): Any {
        val params = query.orEmpty().split("&").filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val page = params["page"]?.toInt() ?: 1
        val limit = params["limit"]?.toInt() ?: 10
        if (page < 1 || limit < 1) throw HttpError(400, "Bad page")
        val newestFirst = alerts.sortedByDescending { it.created }
        val pages = (newestFirst.size + limit - 1) / limit
        return mapOf(
            "data" to newestFirst.drop((page - 1) * limit).take(limit).map { toJson(it) },
            "pagination" to mapOf("records" to mapOf("total" to newestFirst.size, "per_page" to limit),
                "pages" to mapOf("current" to page, "total" to pages)))
    }

    private fun send(caller: Firefighter, body: JsonObject): Any {
        if ("alert" !in caller.roles) throw HttpError(403, "Sending alerts is not allowed")
        val type = body.get("type").asString
        val intensity = body.get("intensity").asInt
        if (levels(type) == null || intensity !in 0..4) throw HttpError(400, "Unknown type or intensity")
        val now = System.currentTimeMillis()
        val others = firefighters.filter { it.id != caller.id }.map { it.id }.toMutableList()
        alerts.add(Alert("a%02d".format(alerts.size + 1), type, intensity,
            body.get("comment")?.takeUnless { it.isJsonNull }?.asString, now, now + cancelMinutes * 60_000,
            caller.id, "sent", mutableListOf(), mutableListOf(), others))
        return mapOf("message" to "Alert sent")
    }

    private fun answer(caller: Firefighter, alert: Alert, body: JsonObject): Any {
        when (val status = body.get("status").asString) {
            "delivered" -> alert.delivered.add(caller.id)
            "viewed" -> alert.viewed.add(caller.id)
            "attended", "not_attended" -> {
                listOf(alert.attended, alert.notAttended, alert.notAnswered).forEach { it.remove(caller.id) }
                (if (status == "attended") alert.attended else alert.notAttended).add(caller.id)
            }
            "cancel" -> {
                alert.status = "cancelled"
                alert.cancelled = System.currentTimeMillis()
                alert.cancelledBy = caller.full_name
            }
            else -> throw HttpError(400, "Unknown status")
        }
        return mapOf("message" to "Alert updated")
    }

    private fun levels(type: String) = settings.getAsJsonArray("alerts").map { it.asJsonObject }
        .find { it.get("type").asString == type }?.getAsJsonArray("intensity")

    private fun toJson(alert: Alert): Any {
        fun people(ids: List<String>) = ids.map { id -> mapOf("user" to mapOf("full_name" to firefighters.find { it.id == id }?.full_name)) }
        val json = mutableMapOf(
            "_id" to alert.id, "color" to colors.get(alert.type).asString, "type" to alert.type,
            "created_at" to formatDate(alert.created), "allow_cancel_until" to formatDate(alert.cancelUntil),
            "status" to alert.status, "comment" to alert.comment.orEmpty(),
            "intensity" to levels(alert.type)!!.get(alert.intensity),
            "attended" to people(alert.attended), "notAttended" to people(alert.notAttended),
            "notAnswered" to people(alert.notAnswered),
            "user" to mapOf("full_name" to firefighters.find { it.id == alert.userId }?.full_name),
            "fire_station" to mapOf("title" to station))
        alert.cancelled?.let { json["cancellation_detail"] = mapOf("date" to formatDate(it), "title" to "Cancelada por ${alert.cancelledBy}") }
        return json
    }

    companion object {
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun formatDate(millis: Long): String = DATE.format(Instant.ofEpochMilli(millis))
        fun parseDate(text: String): Long = Instant.from(DATE.parse(text)).toEpochMilli()
    }
}

fun main(args: Array<String>) {
    val server = AlertsServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Alerts API stand-in on http://127.0.0.1:${server.port}/v1/")
}
