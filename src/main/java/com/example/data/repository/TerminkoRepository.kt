/*
 * Checks for free driving-exam slots, keeps the locally stored slot list in step with them and
 * alerts the user about new ones. fetchAndProcessSlots loads or creates the settings row, then
 * gets raw slots from a backend JSON endpoint or, failing that, by scraping up to MAX_WEEKS pages
 * of the e-Uprava HTML table. It filters those slots, converts them to ExamSlotEntity rows with
 * stable ids, and compares the ids with the stored rows. New ones are inserted, vanished ones are
 * deleted and each kept row's isNew flag is preserved, and the check result is written back into
 * the settings row. On a background check with new slots, a local notification is shown and, when
 * configured, Discord and Telegram messages go out through NotificationSender, which shares the
 * lazily built OkHttp client.
 */
package com.example.data.repository

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.data.local.AppSettings
import com.example.data.local.ExamSlotEntity
import com.example.data.local.TerminkoDao
import com.example.data.remote.NotificationSender
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class TerminkoRepository(
    private val context: Context,
    private val dao: TerminkoDao
) {
    companion object {
        private const val TAG = "TerminkoRepository"
        /**
         * Both URLs are property getters, so a system property set at runtime overrides the
         * built-in default on every access.
         */
        private val SINGLETON_URL get() = System.getProperty("terminko.euprava.url",
            "https://e-uprava.gov.si/si/javne-evidence/prosti-termini-zemljevid/content/singleton.html")
        // Največje število strani (tednov), ki jih preberemo pri direktnem scrapu
        private const val MAX_WEEKS = 12

        /**
         * fetchFromBackend returns null when this resolves to a blank string, which sends the
         * check straight to the direct scrape.
         */
        private val BACKEND_BASE_URL get() = System.getProperty("terminko.backend.url", "https://api.example")
        /**
         * Caps the whole backend call, from connect through body, so a slow backend falls back to
         * scraping after about six seconds rather than waiting out the shared client's 15-second
         * per-phase limits.
         */
        private const val BACKEND_TIMEOUT_MS = 6000L
    }

    /**
     * Both flows come straight from the DAO, so collectors see every write made below, including
     * the merge, the deletions and the status updates of fetchAndProcessSlots.
     */
    val settingsFlow: Flow<AppSettings?> = dao.getSettings()
    val slotsFlow: Flow<List<ExamSlotEntity>> = dao.getAllSlots()

    /**
     * Built on first use and shared by the page fetches, by the backend call (through newBuilder,
     * which reuses its pool and interceptors) and by NotificationSender.
     */
    private val okHttpClient by lazy {
        // BASIC logs only request and response lines, without headers or bodies.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()
    }

    private val notificationSender: NotificationSender by lazy {
        NotificationSender(okHttpClient)
    }

    // Inicializacija nastavitev iz lokalne baze
    suspend fun getOrInitializeSettings(): AppSettings {
        // Returns the stored row when there is one; otherwise a default AppSettings is saved
        // first, so later direct reads and the settings flow see the same values.
        val existing = dao.getSettingsDirect()
        if (existing != null) return existing
        val defaultSettings = AppSettings()
        dao.insertSettings(defaultSettings)
        return defaultSettings
    }

    suspend fun updateSettings(settings: AppSettings) {
        dao.insertSettings(settings)
    }

    suspend fun markAllAsRead() {
        dao.markAllSlotsAsOld()
    }

    suspend fun clearAllSlots() {
        dao.clearSlots()
    }

    // ==========================================
    // MAPIRANJE KATEGORIJ IN KRITERIJEV NA E-UPRAVA API
    // ==========================================
    private fun getCategoryValue(cat: String): String {
        // Input is trimmed and upper-cased, so " b " maps like "B"; any category outside the table
        // yields "-", the same value sent when no category filter applies.
        return when (cat.trim().uppercase()) {
            "AM" -> "1"
            "A1" -> "2"
            "A2" -> "3"
            "A" -> "4"
            "B1" -> "5"
            "B" -> "6"
            "BE" -> "7"
            "C1" -> "8"
            "C1E" -> "9"
            "C" -> "10"
            "CE" -> "11"
            "D1" -> "12"
            "D1E" -> "13"
            "D" -> "14"
            "DE" -> "15"
            "F" -> "16"
            "G" -> "17"
            else -> "-"
        }
    }

    private fun getTypeValue(type: String): String {
        // Matching is by substring on lower-cased text and theory is tested first, so a setting
        // containing both words maps to "2"; text with neither word gives "-".
        val t = type.trim().lowercase()
        return when {
            t.contains("teorija") -> "2"
            t.contains("vožnja") || t.contains("voznja") -> "1"
            else -> "-"
        }
    }

    private fun getIzpitniCenterValue(obmocje: Int): String {
        // Only obmocje values 1 to 5 have a code; every other number, including 0, yields "-1",
        // which is also the value sent when filtering is off.
        return when (obmocje) {
            1 -> "17"
            2 -> "18"
            3 -> "19"
            4 -> "20"
            5 -> "21"
            else -> "-1"
        }
    }

    // ==========================================
    // POMOŽNE FUNKCIJE ZA DATUMSKI FILTER
    // ==========================================
    private fun parseUserDate(dateStr: String): Long? {
        // All spaces are removed first, so "16. 6. 2026" becomes "16.6.2026"; a blank setting
        // returns null, meaning no bound on that side.
        val cleaned = dateStr.replace(" ", "").trim()
        if (cleaned.isEmpty()) return null
        return try {
            val formatter = SimpleDateFormat("d.M.yyyy", Locale("sl", "SI"))
            // Strict parsing rejects dates such as "31.2.2026" instead of rolling them into March;
            // the exception is caught and null returned, so a bad entry drops the bound rather
            // than failing the check.
            formatter.isLenient = false
            // The date is read as midnight in Ljubljana, the same zone parseSlovenianDateTime
            // uses, so the comparisons in fetchAndProcessSlots line up.
            formatter.timeZone = TimeZone.getTimeZone("Europe/Ljubljana")
            val date = formatter.parse(cleaned)
            date?.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Whitespace, including no-break spaces, is collapsed so the text matches "d. M. yyyy HH:mm".
     * An unparseable value falls back to 0, so the slot's id stays the same from check to check.
     */
    private fun parseSlovenianDateTime(dateStr: String, timeStr: String): Long {
        return try {
            // Primer dateStr: "16. 6. 2026"   timeStr: "09:30"
            fun clean(s: String) = s.replace('\u00A0', ' ').replace(Regex("\\s+"), " ").trim()
            // For example "16. 6. 2026" and "09:30" join into "16. 6. 2026 09:30".
            val full = "${clean(dateStr)} ${clean(timeStr)}"
            val formatter = SimpleDateFormat("d. M. yyyy HH:mm", Locale("sl", "SI"))
            formatter.timeZone = TimeZone.getTimeZone("Europe/Ljubljana")
            val date = formatter.parse(full)
            date?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    // ==========================================
    // RAZŠIRJENA HTTP NIZKONIVOJSKA KOMUNIKACIJA
    // ==========================================
    private fun buildRequest(params: String): Request {
        // params is appended verbatim after "?", so callers must pass a ready query string such as
        // the baseParams built in fetchDirectFromEuprava.
        val urlStr = "$SINGLETON_URL?$params"
        return Request.Builder()
            .url(urlStr)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Referer", "https://e-uprava.gov.si/si/javne-evidence/prosti-termini-zemljevid.html?lang=si")
            .build()
    }

    private fun fetchPage(params: String): String {
        val request = buildRequest(params)
        // execute blocks the thread; its only caller chain starts in fetchAndProcessSlots, which
        // runs on Dispatchers.IO. A non-2xx status becomes an IOException carrying the code, and
        // use closes the response on both the return and the throw path.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // A missing body yields an empty string, which Jsoup parses into a document with no
            // rows.
            return response.body?.string() ?: ""
        }
    }

    /**
     * Scrape and backend results share this shape; every field is raw display text, and from
     * parseDocument vrsta is "Vožnja", "Teorija" or empty.
     */
    private data class RawSlot(
        val date: String,
        val time: String,
        val center: String,
        val categories: String,
        val address: String,
        val vrsta: String
    )

    // Razčlenitev HTML tabele prostih terminov v surove zapise
    private fun parseDocument(document: Document): List<RawSlot> {
        val results = mutableListOf<RawSlot>()
        /**
         * Only some rows carry a date box, so the last seen date is carried forward to the
         * following rows; rows before any date box get an empty date.
         */
        var currentDate = ""

        val rows = document.select("table.dicTable tr")
        for (row in rows) {
            // Only rows with this class are slots; detail rows are skipped here and read instead
            // through nextElementSibling below.
            if (!row.hasClass("js_dogodekBox")) continue

            val calendarBox = row.selectFirst(".calendarBox")
            if (calendarBox != null) {
                currentDate = calendarBox.attr("aria-label").trim()
            }

            val timeElement = row.selectFirst("td[data-th=\"Ura\"]")
            val uraText = timeElement?.text()?.trim() ?: ""
            // A row without a time is dropped after it has updated currentDate, so its date still
            // carries to later rows.
            if (uraText.isBlank()) continue

            val titleBox = row.selectFirst("td[data-th=\"Tip / Lokacija\"]")
            val mestoText = titleBox?.selectFirst(".dicTitle1")?.text()?.trim() ?: ""

            val kategorijeBox = row.selectFirst("td[data-th=\"Kategorije\"]")
            val kategorijeText = kategorijeBox?.text()?.trim() ?: ""

            var naslovText = ""
            var vrstaDetected = ""

            val nextRow = row.nextElementSibling()
            // Address and exam type exist only in the following details row; without one the slot
            // keeps both empty, and the type is defaulted later in fetchAndProcessSlots.
            if (nextRow != null && nextRow.hasClass("js_dicDetails")) {
                val dicTitle2 = nextRow.selectFirst(".dicTitle2")
                naslovText = dicTitle2?.text()?.trim() ?: ""

                val detailText = nextRow.text().lowercase()
                // Driving is tested before theory and on word stems, so details naming both yield
                // "Vožnja", and inflected forms such as "vožnje" still match.
                if (detailText.contains("vožnj") || detailText.contains("voznj")) {
                    vrstaDetected = "Vožnja"
                } else if (detailText.contains("teorij")) {
                    vrstaDetected = "Teorija"
                }
            }

            results.add(
                RawSlot(currentDate, uraText, mestoText, kategorijeText, naslovText, vrstaDetected)
            )
        }
        return results
    }

    // Poskus najprej iz backend cache-a. Če backend ni doseglen, fallback na direkten scrape.
    private fun fetchFromBackend(): List<RawSlot>? {
        // Every failure ends in null rather than an exception: a non-2xx status returns quietly,
        // while network errors, timeouts and malformed JSON, including a missing "slots" array,
        // are logged below.
        if (BACKEND_BASE_URL.isBlank()) return null
        return try {
            // newBuilder keeps the shared client's pool and logging but adds a callTimeout of
            // BACKEND_TIMEOUT_MS for this call only.
            val client = okHttpClient.newBuilder()
                .callTimeout(BACKEND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder()
                .url("$BACKEND_BASE_URL/api/slots")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                // optString turns a missing field into an empty string, so incomplete backend
                // items still become RawSlots and pass through the same local filters as scraped
                // ones.
                val array = json.getJSONArray("slots")
                (0 until array.length()).map { i ->
                    val obj = array.getJSONObject(i)
                    RawSlot(
                        date = obj.optString("datum"),
                        time = obj.optString("ura"),
                        center = obj.optString("mesto"),
                        categories = obj.optString("kategorije"),
                        address = obj.optString("naslov"),
                        vrsta = obj.optString("vrsta")
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Backend ni dosegljiv, uporabljam direkten scrape: ${e.message}")
            null
        }
    }

    // Fallback: direkten scrape po straneh (do MAX_WEEKS)
    private fun fetchDirectFromEuprava(settings: AppSettings, filtrirajRezultate: Boolean): List<RawSlot> {
        // Empty entries and "VSE" are dropped, so "B, VSE" becomes [B]; fetchAndProcessSlots
        // parses the setting the same way.
        val selectedCategories = settings.kategorija.split(",")
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() && it != "VSE" }

        val typeParam = if (filtrirajRezultate) getTypeValue(settings.vrstaIzpita) else "-"
        // The site is asked for a category only when exactly one is chosen; with two or more, "-"
        // is sent and the local filter in fetchAndProcessSlots narrows the results.
        val catParam = if (filtrirajRezultate && selectedCategories.size == 1) {
            getCategoryValue(selectedCategories.first())
        } else "-"
        // With filtering off every server-side parameter is a wildcard, so the whole list is
        // scraped and only the date filter applies later.
        val izpitniCenterParam = if (filtrirajRezultate) getIzpitniCenterValue(settings.obmocje) else "-1"

        val baseParams = "lang=si&type=$typeParam&cat=$catParam&izpitniCenter=$izpitniCenterParam&lokacija=-1&sentinel_type=ok&sentinel_status=ok&is_ajax=1"

        val allSlots = mutableListOf<RawSlot>()
        // The loop ends after MAX_WEEKS pages, on a failed fetch of a later page, or when a page
        // reports no further results.
        for (page in 0 until MAX_WEEKS) {
            val html = try {
                fetchPage("$baseParams&page=$page")
            } catch (e: Exception) {
                // A failure on the first page fails the whole check, which then records an error
                // status; a failure on a later page keeps the slots already read.
                if (page == 0) throw e
                break
            }
            val doc = Jsoup.parse(html)
            allSlots.addAll(parseDocument(doc))
            val nextCountStr = doc.selectFirst("#results")?.attr("data-next-count")
            // Non-digits are stripped before parsing, so a value like "3 more" gives 3; a missing
            // attribute or one with no digits gives 0 and ends the loop.
            val nextCount = nextCountStr?.replace(Regex("[^0-9]"), "")?.toIntOrNull() ?: 0
            if (nextCount <= 0) break
        }
        return allSlots
    }

    // Glavna funkcija sistemske logike preverjanja (uporablja okHttpClient za HTTP)
    suspend fun fetchAndProcessSlots(isBackgroundCheck: Boolean): Result<List<ExamSlotEntity>> = withContext(Dispatchers.IO) {
        // Everything runs on Dispatchers.IO because the HTTP calls block; any exception in the
        // try, DAO errors included, ends in Result.failure after the error status is saved.
        try {
            val settings = getOrInitializeSettings()
            val currentTime = System.currentTimeMillis()

            // Ali uporabnik želi filtrirati ali prejemati vsa obvestila?
            val filtrirajRezultate = settings.filtrirajRezultate

            val backendSlots = fetchFromBackend()
            // Backend data skips the server-side filters of the direct scrape, so only the local
            // filters below narrow it; an empty backend list is non-null and is used without
            // scraping.
            val allScrapedSlots = backendSlots ?: fetchDirectFromEuprava(settings, filtrirajRezultate)

            Log.d(TAG, "Pridobljeno ${allScrapedSlots.size} terminov ${if (backendSlots != null) "iz backend cache-a" else "iz e-Uprave (do ${MAX_WEEKS} tednov)"}")

            // Pretvorba lokacij in filtrov (z arhitekturo "Vse Lokacije" za široka obvestila)
            val specificLocationsList = if (filtrirajRezultate) {
                // Entries are lower-cased and the placeholders meaning all locations are removed,
                // so a setting holding only those filters nothing.
                settings.specificLocations.split(",")
                    .map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() && it != "vse" && it != "vse lokacije" }
            } else {
                emptyList()
            }
            
            val filterVrsta = settings.vrstaIzpita.trim().lowercase()
            val filterKategorije = settings.kategorija.split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() && it != "VSE" }

            val startFilterMs = parseUserDate(settings.dateFrom)
            // The end date is moved to its last millisecond: "16.6.2026" parses to midnight and
            // 86,399,999 ms are added, so slots later that day still pass.
            val endFilterMs = parseUserDate(settings.dateTo)?.let { it + TimeUnit.DAYS.toMillis(1) - 1 } // Do konca dneva

            // Filtriranje in pretvorba terminov; datumski filter velja vedno
            val filteredSlots = allScrapedSlots.mapNotNull { slot ->
                if (filtrirajRezultate) {
                    // Filter Kategorije
                    val matchCategory = if (filterKategorije.isNotEmpty()) {
                        val slotCats = slot.categories.split(",").map { it.trim().uppercase() }
                        // A slot passes when any chosen category appears in its comma-separated
                        // list, so a filter of [B, C] accepts a slot listing "A, C".
                        filterKategorije.any { it in slotCats }
                    } else true

                    if (!matchCategory) return@mapNotNull null

                    // Filter Krajev (Specifične destinacije)
                    val matchLocation = if (specificLocationsList.isNotEmpty()) {
                        val centerAndAddress = (slot.center + " " + slot.address).lowercase()
                        // Plain substring match on center plus address, so a filter "ljub" accepts
                        // any center or address containing that text.
                        specificLocationsList.any { centerAndAddress.contains(it) }
                    } else true

                    if (!matchLocation) return@mapNotNull null

                    // Filter Tipa Izpita
                    val matchExamType = if (filterVrsta.contains("teorija") && slot.vrsta != "Teorija") {
                        // When a type filter is active, slots whose details named no type are
                        // rejected. A setting naming neither type filters nothing; one naming both
                        // counts as theory, as in getTypeValue.
                        false
                    } else if (!filterVrsta.contains("teorija") && (filterVrsta.contains("vožnja") || filterVrsta.contains("voznja")) && slot.vrsta != "Vožnja") {
                        false
                    } else true

                    if (!matchExamType) return@mapNotNull null
                }

                // Filter Datuma (loci vrednosti)
                val slotMs = parseSlovenianDateTime(slot.date, slot.time)
                // The date bounds apply to every slot, even with filtering off; a slot whose time
                // failed to parse has slotMs 0 and is dropped whenever a start date is set.
                val matchDateStart = startFilterMs == null || slotMs >= startFilterMs
                val matchDateEnd = endFilterMs == null || slotMs <= endFilterMs

                if (!(matchDateStart && matchDateEnd)) return@mapNotNull null

                // Decode na humanly readable type of exam
                val finalVrsta = if (slot.vrsta.isBlank()) {
                    // With an active type filter, slots of unknown type were already rejected, so
                    // this default applies only when filtering is off or the setting names no
                    // type.
                    if (filterVrsta.contains("teorija")) "Teorija" else "Vožnja"
                } else slot.vrsta

                // The address follows the center in parentheses, e.g. "Celje (Ul 5)"; without an
                // address the center stands alone.
                val finalCenter = if (slot.address.isNotEmpty()) "${slot.center} (${slot.address})" else slot.center

                // ID termina iz mesta, naslova, kategorij, časa in vrste
                val slotId = buildString {
                    // The id uses the parsed time rather than the display text, plus the defaulted
                    // type, so a slot keeps one id across checks; center "Celje", address "Ul 5",
                    // categories "B, C", time t and "Teorija" give "Celje_Ul_5_B,_C_t_Teorija".
                    append(slot.center).append("_")
                    append(slot.address).append("_")
                    append(slot.categories).append("_")
                    append(slotMs.toString()).append("_")
                    append(finalVrsta)
                }.replace(" ", "_")

                // Each entity starts as new with detectedAt set to this check's time; distinctBy
                // then keeps only the first slot for each id.
                ExamSlotEntity(
                    id = slotId,
                    izpitniCenter = finalCenter,
                    kategorija = slot.categories,
                    vrstaIzpita = finalVrsta,
                    datumIzpita = slotMs,
                    datumIzpitaFormatiran = "${slot.date} ob ${slot.time}",
                    detectedAt = currentTime,
                    isNew = true 
                )
            }.distinctBy { it.id }

            // Izvedba analize, katere terminE so novi
            val currentEntries = dao.getAllSlotsDirect()
            // Known ids are read before any write, so new slots are judged against the database as
            // it stood when the check began.
            val currentIds = currentEntries.map { it.id }.toSet()

            // Only ids absent from the database count as new and are passed to the notifications,
            // so a slot alerts once and not again while it stays listed.
            val clearlyNewSlots = filteredSlots.filter { it.id !in currentIds }
            // For ids already stored, only isNew is carried over, so a slot marked read by
            // markAllAsRead stays read while detectedAt and every other field take this check's
            // values.
            val mergedEntities = filteredSlots.map { newSlot ->
                val existing = currentEntries.find { it.id == newSlot.id }
                if (existing != null) {
                    // Ohrani obstoječ status
                    newSlot.copy(isNew = existing.isNew)
                } else {
                    newSlot
                }
            }

            // Čiščenje zastarelih terminov, ki so bili izbrisani z e-Uprave (očistimo starodavne)
            val newIdsSet = filteredSlots.map { it.id }.toSet()
            // Stored rows whose id is missing from this check are deleted, including rows a
            // changed filter now excludes; an empty filtered list removes every stored slot.
            val oldEntitiesToDelete = currentEntries.filter { it.id !in newIdsSet }
            if (oldEntitiesToDelete.isNotEmpty()) {
                dao.deleteSlots(oldEntitiesToDelete)
            }

            // Zapišemo v internal DB room
            if (mergedEntities.isNotEmpty()) {
                // An empty result skips the write; in that case the deletion above has already
                // emptied the table.
                dao.insertSlots(mergedEntities)
            }

            // Posodabljanje statusa
            val finalSettings = settings.copy(
                lastCheckTime = currentTime,
                lastCheckStatus = "Uspešno (${filteredSlots.size} terminov)"
            )
            // finalSettings is the settings row read at the start of the check, with only
            // lastCheckTime and lastCheckStatus changed.
            dao.insertSettings(finalSettings)

            // Obvestila na Discord in Telegram, če je aktivno in najdeni so novi termini
            if (isBackgroundCheck && clearlyNewSlots.isNotEmpty()) {
                Log.d(TAG, "Najdeni novi termini (${clearlyNewSlots.size}). Sprožam obveščanje!")
                // Alerts go out only for background checks, so a manual refresh updates the list
                // without notifying; the channels and sound come from the settings read at the
                // start.
                triggerNotifications(clearlyNewSlots, settings)
            }

            Result.success(mergedEntities)
        } catch (e: Exception) {
            Log.e(TAG, "Napaka pri preverjanju terminov", e)
            // Settings are read again because the failure may have come before they were loaded;
            // if no row exists, no status is written.
            val settings = dao.getSettingsDirect()
            if (settings != null) {
                dao.insertSettings(settings.copy(
                    lastCheckTime = System.currentTimeMillis(),
                    lastCheckStatus = "Napaka: ${e.localizedMessage ?: "Neznana napaka"}"
                ))
            }
            Result.failure(e)
        }
    }

    // Testno obvestilo z izpisom statusa za vsak kanal posebej
    suspend fun sendTestNotification(): String = withContext(Dispatchers.IO) {
        // Uses getOrInitializeSettings, so a test sent before any settings exist creates the
        // default row.
        val settings = getOrInitializeSettings()
        val statusParts = mutableListOf<String>()

        // 1. Lokalno testno obvestilo
        showLocalNotification(
            "Terminko: testno obvestilo ✅",
            "Obveščanje deluje! Tako boš obveščen ob novem prostem terminu.",
            settings.alarmOnNew
        )
        // The phone notification is always listed because showLocalNotification reports no result;
        // Discord and Telegram below are tried only when configured, Telegram needing both token
        // and chat id, and each shows "(NAPAKA)" when its send returns false.
        statusParts.add("obvestilo na telefonu")

        // 2. Discord test in diagnostika
        if (settings.discordWebhookUrl.isNotBlank()) {
            val success = notificationSender.sendDiscordWebhook(settings.discordWebhookUrl, "✅ Terminko: testno obvestilo - Discord povezava deluje!")
            statusParts.add(if (success) "Discord" else "Discord (NAPAKA)")
        }

        // 3. Telegram test in diagnostika
        if (settings.telegramBotToken.isNotBlank() && settings.telegramChatId.isNotBlank()) {
            val success = notificationSender.sendTelegramMessage(settings.telegramBotToken, settings.telegramChatId, "✅ Terminko: testno obvestilo - Telegram povezava deluje!")
            statusParts.add(if (success) "Telegram" else "Telegram (NAPAKA)")
        }

        "Poslano: ${statusParts.joinToString(", ")}"
    }

    /**
     * Builds one message listing at most five slots; with 8 new slots it lists five and appends
     * "... in še 3 drugih novih terminov." The HTML text with <b> tags goes to Telegram, a copy
     * with those tags stripped goes to Discord, and the phone notification shows only the count.
     * The result of each send is only logged.
     */
    private suspend fun triggerNotifications(newSlots: List<ExamSlotEntity>, settings: AppSettings) {
        val sb = StringBuilder()
        sb.append("🔔 <b>Najdeni novi prosti termini za vozniški izpit!</b>\n\n")
        val maxShow = 5
        newSlots.take(maxShow).forEach { slot ->
            sb.append("📍 <b>Center:</b> ${slot.izpitniCenter}\n")
            sb.append("🚗 <b>Kategorija:</b> ${slot.kategorija}\n")
            sb.append("📝 <b>Vrsta:</b> ${slot.vrstaIzpita}\n")
            sb.append("📅 <b>Datum:</b> ${slot.datumIzpitaFormatiran}\n")
            sb.append("-------------------------\n")
        }
        if (newSlots.size > maxShow) {
            sb.append("... in še ${newSlots.size - maxShow} drugih novih terminov.")
        }

        val htmlBody = sb.toString()
        // Navadno besedilo brez HTML oznak (za Discord)
        val plainBody = htmlBody.replace("<b>", "").replace("</b>", "")

        // 1. Lokalna notifikacija na telefonu
        showLocalNotification("Terminko: Najdeni prosti termini! 🚗", "${newSlots.size} novih prostih terminov!", settings.alarmOnNew)

        // 2. Discord Webhook
        if (settings.discordWebhookUrl.isNotBlank()) {
            val success = notificationSender.sendDiscordWebhook(settings.discordWebhookUrl, plainBody)
            Log.d(TAG, "Discord webhook uspeh: $success")
        }

        // 3. Telegram Message
        if (settings.telegramBotToken.isNotBlank() && settings.telegramChatId.isNotBlank()) {
            val success = notificationSender.sendTelegramMessage(settings.telegramBotToken, settings.telegramChatId, htmlBody)
            Log.d(TAG, "Telegram uspeh: $success")
        }
    }

    /**
     * On Android O and later the channel is created on each call; loud and silent alerts use
     * separate channel ids because a channel's importance and sound are fixed once it exists.
     */
    private fun showLocalNotification(title: String, text: String, alarmOnNew: Boolean) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = if (alarmOnNew) "terminko_channel_alert" else "terminko_channel_silent"
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = if (alarmOnNew) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
            val channelName = if (alarmOnNew) "Terminko Glasni Opomniki" else "Terminko Tiha Obvestila"
            
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = "Kanal za obveščanje o prostih terminih"
                enableLights(true)
                lightColor = Color.GREEN
                enableVibration(alarmOnNew)
                // Passing null clears the channel's sound, so the silent channel neither sounds
                // nor, as set above, vibrates.
                if (!alarmOnNew) setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Omogočimo odpiranje aplikacije z obvestila
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that launches the app; FLAG_IMMUTABLE is required for apps targeting Android 12 and
        // later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(if (alarmOnNew) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (!alarmOnNew) {
            builder.setSilent(true)
        }

        // The id is the millisecond clock cut to Int, so notifications posted at different moments
        // get different ids and stack instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
