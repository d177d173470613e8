// Stand-in for the app's REST server (behind KobooApi and KobooApiLogged), which can't be had here:
// a small working server on 127.0.0.1, its state in memory, seeded from a data file of sites
// (sites.json beside this file). The signed-in user is named by "Authorization: Bearer <uid>".
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class StubServer(private val port: Int, dataFile: File) {

    private class Answer(val code: Int, val body: Any?, val type: String = "application/json")

    private val gson = Gson()
    private val sites = gson.fromJson(dataFile.readText(), JsonObject::class.java).getAsJsonArray("sites").map { it.asJsonObject }
    private val books = ArrayList<JsonObject>()
    private val longBooks = ArrayList<JsonObject>()
    private val subscriptions = HashSet<Pair<String, String>>()
    private val pushTokens = HashSet<String>()
    private val waitingUsers = ArrayList<JsonObject>()
    private var server: HttpServer? = null

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() = server?.stop(0)

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val body = exchange.requestBody.reader().readText().let { if (it.isBlank()) JsonObject() else gson.fromJson(it, JsonObject::class.java) }
            val query = exchange.requestURI.query?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=') } ?: emptyMap()
            val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/'), query, user, body) }
        } catch (exception: Exception) {
            error(400, exception.message ?: exception.toString())
        }
        val bytes = (answer.body as? String ?: answer.body?.let { gson.toJson(it) } ?: "").toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.code, if (answer.code == 204) -1 else bytes.size.toLong())
        if (answer.code != 204) exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun error(code: Int, message: String) = Answer(code, mapOf("message" to message))

    private fun site(id: String) = sites.firstOrNull { it.get("id").asString == id }

    private fun int(json: JsonObject, key: String) = json.get(key)?.takeIf { !it.isJsonNull }?.asInt

    /** A site as the app sees it: long-time bikes less those booked. */
    private fun served(site: JsonObject) = site.deepCopy().apply {
        listOf("nb_electrical_bikes" to true, "nb_mechanical_bikes" to false).forEach { (key, electrical) ->
            int(site, key)?.let { stock ->
                addProperty(key, stock - longBooks.count { it.get("site_id").asString == get("id").asString && it.get("electrical").asBoolean == electrical })
            }
        }
    }

    /** Adult and child bikes of a bookable site free over [from, to): a booking holds its bikes for a day. */
    private fun available(site: JsonObject, from: Long, to: Long): Pair<Int, Int> {
        val booked = books.filter { it.get("site_id").asString == site.get("id").asString && it.get("time").asLong in (from - DAY + 1) until to }
        return (int(site, "stock_adult_bikes") ?: 0) - booked.sumOf { it.get("nb_adults").asInt } to
            (int(site, "stock_children_bikes") ?: 0) - booked.sumOf { it.get("nb_children").asInt }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, user: String?, body: JsonObject): Answer {
        val route = "$method ${path.mapIndexed { i, part -> if (i % 2 == 1) "{}" else part }.joinToString("/")}"
        if (route == "GET help" || route == "GET contract") return Answer(200, "<html><body><h1>Koboo</h1><p>$path</p></body></html>", "text/html")
        if (route == "GET sites") return Answer(200, sites.map { served(it) })
        if (route == "GET renters/{}/sites") return Answer(200, sites.filter { it.get("renter_info_id")?.asString == path[1] }.map { served(it) })
        val site = when (path[0]) {
            "sites" -> site(path[1])
            "books", "long_books" -> body.get("site_id")?.asString?.let { site(it) }
            else -> null
        }
        if (route == "GET sites/{}/availability") {
            site ?: return error(404, "Unknown site")
            val (adults, children) = available(site, query.getValue("from").toLong(), query.getValue("to").toLong())
            return Answer(200, listOf(mapOf("nb_adult_bikes" to maxOf(adults, 0), "nb_children_bikes" to maxOf(children, 0))))
        }
        if (route == "POST sites/{}/durations/{}/waiting_users") {
            site ?: return error(404, "Unknown site")
            if (listOf("lastname", "firstname", "phone").any { body.get(it)?.asString.isNullOrBlank() }) return error(400, "Name and phone are required")
            val id = UUID.randomUUID().toString()
            waitingUsers.add(body.deepCopy().apply { addProperty("id", id); addProperty("site_id", path[1]); addProperty("duration", path[3]) })
            return Answer(201, mapOf("id" to id))
        }
        user ?: return error(401, "Sign in first")
        return when (route) {
            "GET sites/{}/subscription" -> site?.let { Answer(200, mapOf("subscription" to subscriptions.contains(user to path[1]))) }
            "POST sites/{}/subscription" -> site?.let { subscriptions.add(user to path[1]); Answer(200, JsonObject()) }
            "DELETE sites/{}/subscription" -> site?.let { subscriptions.remove(user to path[1]); Answer(204, null) }
            "POST push_tokens" -> {
                val token = body.get("token")?.takeIf { !it.isJsonNull }?.asString
                when {
                    token.isNullOrBlank() -> error(400, "No token")
                    !pushTokens.add(token) -> error(409, "Token already registered")
                    else -> Answer(201, JsonObject())
                }
            }
            "POST books" -> site?.takeIf { it.get("is_bookable")?.asBoolean == true }?.let {
                val time = body.get("time").asLong
                val (adults, children) = available(it, time, time + DAY)
                val wanted = body.get("nb_adults").asInt to body.get("nb_children").asInt
                when {
                    wanted.first < 0 || wanted.second < 0 || wanted.first + wanted.second !in 1..4 -> error(400, "Book 1 to 4 bikes")
                    wanted.first > adults || wanted.second > children -> error(409, "Not enough bikes")
                    else -> Answer(201, body.deepCopy().apply { addProperty("id", UUID.randomUUID().toString()); addProperty("user", user); books.add(this) })
                }
            }
            "POST long_books" -> site?.let {
                val duration = it.getAsJsonArray("long_location_durations")?.map { d -> d.asJsonObject }
                    ?.firstOrNull { d -> d.get("id").asString == body.get("duration")?.asString && d.get("is_enabled").asBoolean }
                    ?: return error(404, "Unknown duration")
                val left = int(served(it), if (body.get("electrical").asBoolean) "nb_electrical_bikes" else "nb_mechanical_bikes") ?: 0
                if (left < 1) return error(409, "No bike of this type left")
                val book = body.deepCopy().apply { addProperty("id", UUID.randomUUID().toString()); addProperty("nb_bikes", 1); addProperty("user", user) }
                longBooks.add(book)
                Answer(201, mapOf("book" to book, "client_secret" to "secret_${book.get("id").asString}_${duration.get("id").asString}"))
            }
            else -> null
        } ?: error(404, "Not found")
    }

    companion object {
        private const val DAY = 24 * 3600L
    }
}
