// STAND-IN, not a real service: one small local HTTP server in place of the outside servers that the
// app talks to and that cannot be reached here. It serves the slots of a data file (stubs/slots.tsv)
// as the e-Uprava singleton page and as the backend cache, and it receives and records the messages
// sent to a Discord webhook and to the Telegram Bot API.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubServer(dataFile: File = File("stubs/slots.tsv"), port: Int = 0) : AutoCloseable {
    class Slot(
        val datum: String, val ura: String, val mesto: String, val naslov: String,
        val kategorije: String, val vrsta: String, val izpitniCenter: String
    )

    class TelegramMessage(val chatId: String, val text: String)

    // Columns as in the data file's header line.
    val slots: List<Slot> = dataFile.readLines(Charsets.UTF_8)
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split("\t").let { Slot(it[0], it[1], it[2], it[3], it[4], it[5], it[6]) } }

    val requests = CopyOnWriteArrayList<String>()
    val discordMessages = CopyOnWriteArrayList<String>()
    val telegramMessages = CopyOnWriteArrayList<TelegramMessage>()

    /** e-Uprava answers 503 for this page and every later one, as a server that goes down mid-way. */
    @Volatile var euPravaDownFromPage = Int.MAX_VALUE
    /** Time that each answer takes, as a slow server. */
    @Volatile var delayMillis = 0L

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"
    val euPravaUrl: String get() = "$url/si/javne-evidence/prosti-termini-zemljevid/content/singleton.html"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                requests.add(it.requestURI.toString())
                Thread.sleep(delayMillis)
                val path = it.requestURI.path
                val query = parseQuery(it.requestURI.rawQuery)
                val telegram = Regex("/bot([^/]+)/sendMessage").matchEntire(path)
                when {
                    path.endsWith("/singleton.html") -> singletonPage(it, query)
                    path == "/api/slots" -> send(it, 200, JSONObject().put("slots", JSONArray(slots.map(::slotJson))).toString())
                    it.requestMethod == "POST" && path.matches(Regex("/api/webhooks/\\d+/[\\w-]+")) -> discord(it)
                    it.requestMethod == "POST" && telegram != null -> telegram(it, telegram.groupValues[1])
                    else -> send(it, 404, "Not found")
                }
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&")
        .filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") {
        println("[stub] ${exchange.requestMethod} ${exchange.requestURI} -> $code")
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun slotJson(slot: Slot) = JSONObject()
        .put("datum", slot.datum).put("ura", slot.ura).put("mesto", slot.mesto)
        .put("kategorije", slot.kategorije).put("naslov", slot.naslov).put("vrsta", slot.vrsta)

    /**
     * The map page's list: the slots matching type (1 driving, 2 theory), cat (1-17 as AM..G) and
     * izpitniCenter, where "-" and "-1" mean all; PAGE_SIZE a page, with the count left after it.
     */
    private fun singletonPage(exchange: HttpExchange, query: Map<String, String>) {
        val page = query["page"]?.toIntOrNull() ?: 0
        if (page >= euPravaDownFromPage) return send(exchange, 503, "Service Unavailable", "text/html")
        val type = when (query["type"]) { "1" -> "Vožnja"; "2" -> "Teorija"; else -> null }
        val category = query["cat"]?.toIntOrNull()?.let { CATEGORIES.getOrNull(it - 1) }
        val center = query["izpitniCenter"]?.takeIf { it != "-1" }
        val matching = slots.filter { slot ->
            (type == null || slot.vrsta == type) &&
                (category == null || category in slot.kategorije.split(",").map { it.trim() }) &&
                (center == null || slot.izpitniCenter == center)
        }
        val pageSlots = matching.drop(page * PAGE_SIZE).take(PAGE_SIZE)
        val left = (matching.size - (page + 1) * PAGE_SIZE).coerceAtLeast(0)
        val html = StringBuilder("<html><body><div id=\"results\" data-next-count=\"$left\"><table class=\"dicTable\">")
        pageSlots.forEachIndexed { i, slot ->
            // The date cell stands only on a day's first row.
            val dateCell = if (i == 0 || pageSlots[i - 1].datum != slot.datum) {
                "<div class=\"calendarBox\" aria-label=\"${slot.datum}\">${slot.datum}</div>"
            } else ""
            html.append("<tr class=\"js_dogodekBox\"><td>$dateCell</td><td data-th=\"Ura\">${slot.ura}</td>")
                .append("<td data-th=\"Tip / Lokacija\"><span class=\"dicTitle1\">${slot.mesto}</span></td>")
                .append("<td data-th=\"Kategorije\">${slot.kategorije}</td></tr>")
                .append("<tr class=\"js_dicDetails\"><td colspan=\"4\"><span class=\"dicTitle2\">${slot.naslov}</span>")
                .append(" Izpit: ${slot.vrsta.lowercase()}</td></tr>")
        }
        send(exchange, 200, html.append("</table></div></body></html>").toString(), "text/html")
    }

    private fun discord(exchange: HttpExchange) {
        val content = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("content")
        // Only content counts here. A body with embeds but no content gets 400, while Discord
        // accepts a message that carries embeds alone.
        if (content.isEmpty()) return send(exchange, 400, "{\"message\":\"Cannot send an empty message\",\"code\":50006}")
        println("[stub] Discord: $content")
        discordMessages.add(content)
        send(exchange, 204, "")
    }

    private fun telegram(exchange: HttpExchange, token: String) {
        // Any token of the form digits:chars is accepted. The Telegram Bot API instead answers 401
        // for a well-formed token that belongs to no bot.
        if (!token.matches(Regex("\\d+:[\\w-]+"))) {
            return send(exchange, 401, "{\"ok\":false,\"error_code\":401,\"description\":\"Unauthorized\"}")
        }
        // Parameters are read only from a JSON body. The Bot API also takes them from the query
        // string or a form-encoded body, which this server cannot parse.
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val message = TelegramMessage(request.optString("chat_id"), request.optString("text"))
        println("[stub] Telegram to ${message.chatId}: ${message.text}")
        telegramMessages.add(message)
        val result = JSONObject().put("message_id", telegramMessages.size)
            .put("chat", JSONObject().put("id", message.chatId)).put("date", System.currentTimeMillis() / 1000)
            .put("text", message.text)
        send(exchange, 200, JSONObject().put("ok", true).put("result", result).toString())
    }

    companion object {
        const val PAGE_SIZE = 3
        private val CATEGORIES = listOf("AM", "A1", "A2", "A", "B1", "B", "BE", "C1", "C1E", "C", "CE", "D1", "D1E", "D", "DE", "F", "G")
    }
}
