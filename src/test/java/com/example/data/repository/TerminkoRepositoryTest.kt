/*
 * Tests TerminkoRepository.fetchAndProcessSlots end to end against AppRule's StubServer. It covers
 * backend versus scraped pages, query building from settings, paging failures, filters, syncing of
 * new, read and vanished slots, and notifications. Each check stores the given settings and then
 * runs a repository built the way the worker builds one, so tests differ only in settings and stub
 * state. Asserts read what StubServer recorded, along with what the DAO and the shadow
 * NotificationManager hold afterwards.
 */
package com.example.data.repository

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.AppRule
import com.example.data.local.AppSettings
import com.example.worker.TerminkoWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminkoRepositoryTest {
    /**
     * Before each test the rule resets StubServer's records and failure page, empties the
     * database, and sets the backend address empty.
     */
    @get:Rule val app = AppRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every use takes the DAO from AppRule's database.
     */
    private val dao get() = app.database.terminkoDao()
    // Built as the worker builds it.
    private val repository get() = TerminkoRepository(context, dao)

    /**
     * DAO and repository calls suspend, so each one runs blocking on the IO dispatcher.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * background defaults to false, the foreground path, which foregroundCheckNotifiesNothing
     * shows sends nothing out.
     */
    private fun check(settings: AppSettings = AppSettings(), background: Boolean = false) = io {
        dao.insertSettings(settings)
        repository.fetchAndProcessSlots(background)
    }
    private fun checkedDates(settings: AppSettings) = check(settings).getOrThrow().map { it.datumIzpitaFormatiran }
    /**
     * Keeps only the query string of each page request, so paging and filter parameters can be
     * asserted.
     */
    private fun singletonQueries() = app.stub.requests.filter { "singleton.html" in it }.map { it.substringAfter("?") }
    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun backendListIsUsedWhenItAnswers() {
        System.setProperty("terminko.backend.url", app.stub.url)
        // With the backend answering, all 8 slots come from a single /api/slots request and no
        // page is scraped.
        assertEquals(8, check().getOrThrow().size)
        assertEquals(listOf("/api/slots"), app.stub.requests)
    }

    @Test
    fun failingBackendFallsBackToTheScrapeWhichFollowsPagesAndCarriesADaysDate() {
        // A failing backend path sends the check to the scrape, which reads pages 0, 1 and 2.
        System.setProperty("terminko.backend.url", "${app.stub.url}/down")
        val slots = check().getOrThrow()
        assertEquals((0..2).map { "page=$it" }, singletonQueries().map { it.substringAfterLast("&") })
        // With default settings, every page query carries these wildcard values.
        assertTrue(singletonQueries().all { "type=-&cat=-&izpitniCenter=-1&" in it })
        assertEquals(app.stub.slots.map { "${it.datum} ob ${it.ura}" }, slots.map { it.datumIzpitaFormatiran })
        assertEquals("Domžale (Ljubljanska cesta 80)", slots[1].izpitniCenter)
        assertEquals("Teorija", slots[2].vrstaIzpita)
    }

    @Test
    fun scrapeQueryIsBuiltFromTheSettingsWhenFiltering() {
        val slots = check(AppSettings(kategorija = "B", vrstaIzpita = "vožnja", obmocje = 5, filtrirajRezultate = true))
        // With filtering on, the part of the query between lang=si& and &lokacija must be exactly
        // this, and single() requires exactly one page request.
        assertEquals("type=1&cat=6&izpitniCenter=21", singletonQueries().single().substringAfter("lang=si&").substringBefore("&lokacija"))
        assertEquals(listOf("19. 1. 2027 ob 13:45"), slots.getOrThrow().map { it.datumIzpitaFormatiran })

        app.stub.requests.clear()
        // With two categories listed, the first page asks with cat=- instead of picking either
        // one.
        check(AppSettings(kategorija = "B, C", vrstaIzpita = "teorija", filtrirajRezultate = true))
        assertTrue(singletonQueries().first().startsWith("lang=si&type=2&cat=-&izpitniCenter=-1&"))
    }

    @Test
    fun failedFirstPageFailsTheCheckAndAFailedLaterPageKeepsThePagesRead() {
        // euPravaDownFromPage makes StubServer fail from that page index on, so 0 fails the first
        // page and 1 fails the second.
        app.stub.euPravaDownFromPage = 0
        assertTrue(check().isFailure)
        // The failure is also stored as the status text, including the HTTP code.
        assertEquals("Napaka: HTTP 503", io { dao.getSettingsDirect() }!!.lastCheckStatus)

        app.stub.euPravaDownFromPage = 1
        // When page 1 fails, the 3 slots already read from page 0 are kept and the check still
        // succeeds.
        assertEquals(3, check().getOrThrow().size)
    }

    @Test
    fun filtersApplyOnlyWhenFilteringIsOnButTheDateRangeAlways() {
        // filtrirajRezultate switches the category, type and location filters on or off. The date
        // bounds apply with default settings too, as the last assert shows.
        val cat = AppSettings(kategorija = "AM, C", vrstaIzpita = "", filtrirajRezultate = true)
        assertEquals(listOf("15. 1. 2027 ob 08:30", "19. 1. 2027 ob 09:00"), checkedDates(cat))
        assertEquals(8, checkedDates(cat.copy(filtrirajRezultate = false)).size)
        assertEquals(listOf("14. 1. 2027 ob 11:15"), checkedDates(cat.copy(kategorija = "vse", specificLocations = "tržaška")))
        assertEquals(2, checkedDates(cat.copy(kategorija = "", vrstaIzpita = "teorija")).size)
        assertEquals(2, checkedDates(cat.copy(kategorija = "", vrstaIzpita = "teorija in vožnja")).size)
        // Both date bounds are inclusive, and a bound written without spaces parses like the
        // spaced form.
        assertEquals(listOf("13. 1. 2027 ob 10:00", "14. 1. 2027 ob 11:15", "15. 1. 2027 ob 08:30", "18. 1. 2027 ob 12:00"),
            checkedDates(AppSettings(dateFrom = "13. 1. 2027", dateTo = "18.1.2027")))
    }

    @Test
    fun syncFlagsNewSlotsKeepsReadFlagsAndDeletesVanishedOnes() {
        // The first run keeps only slots up to dateTo, and every one of them is stored as new.
        check(AppSettings(dateTo = "12. 1. 2027"))
        assertTrue(io { dao.getAllSlotsDirect() }.all { it.isNew })
        io { dao.markAllSlotsAsOld() }

        // The wider range returns the two slots already read, still not new, plus one new slot,
        // ordered by date.
        check(AppSettings(dateFrom = "12. 1. 2027", dateTo = "13. 1. 2027"))
        assertEquals(listOf(false, false, true), io { dao.getAllSlotsDirect() }.map { it.isNew })
        // Slots before the new dateFrom are missing from the results and get deleted, leaving 6
        // rows and a status that counts them.
        check(AppSettings(dateFrom = "13. 1. 2027"))
        assertEquals(6, io { dao.getAllSlotsDirect() }.size)
        assertEquals("Uspešno (6 terminov)", io { dao.getSettingsDirect() }!!.lastCheckStatus)
    }

    /**
     * Enqueues one TerminkoWorker run and idles the main looper until the work leaves ENQUEUED
     * after its first attempt and is no longer RUNNING, with a 10-second wall-clock cap. A retry
     * shows up as ENQUEUED with a non-zero runAttemptCount.
     */
    private fun runWorker(): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        val request = OneTimeWorkRequestBuilder<TerminkoWorker>().build()
        workManager.enqueue(request)
        val deadline = System.currentTimeMillis() + 10_000
        var info: WorkInfo
        do {
            shadowOf(Looper.getMainLooper()).idle()
            info = workManager.getWorkInfoById(request.id).get()!!
        } while ((info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount == 0 || info.state == WorkInfo.State.RUNNING) &&
            System.currentTimeMillis() < deadline)
        return info
    }

    @Test
    fun backgroundCheckNotifiesNewSlotsOnEveryChannelAndRetriesOnFailure() {
        // The Discord URL points at StubServer's webhook path, and a Telegram token and chat id
        // are set, so both channels fire alongside the system notification.
        io { dao.insertSettings(AppSettings(discordWebhookUrl = "${app.stub.url}/api/webhooks/1/abc", telegramBotToken = "123:abc", telegramChatId = "42")) }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(1, notifications().size)
        val discord = app.stub.discordMessages.single()
        // The Discord text starts with the heading, contains no <b> tags and sums up the remaining
        // slots. The Telegram text starts with the same heading wrapped in <b> markup.
        assertTrue(discord.startsWith("🔔 Najdeni novi prosti termini") && "<b>" !in discord && "... in še 3" in discord)
        val telegram = app.stub.telegramMessages.single()
        assertEquals("42", telegram.chatId)
        assertTrue(telegram.text.startsWith("🔔 <b>Najdeni novi prosti termini"))

        // Nothing is new on the second run.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // Still one Discord message, because every slot is already stored and none is new.
        assertEquals(1, app.stub.discordMessages.size)

        app.stub.euPravaDownFromPage = 0
        // A failed background check leaves the work ENQUEUED for a retry. cancelAllWork stops that
        // retry from running into later tests.
        assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
        WorkManager.getInstance(context).cancelAllWork()
    }

    @Test
    fun foregroundCheckNotifiesNothing() {
        // Same channels as the background test, but run with background false: slots are stored
        // while no notification or message goes out.
        check(AppSettings(discordWebhookUrl = "${app.stub.url}/api/webhooks/1/abc", telegramBotToken = "123:abc", telegramChatId = "42"))
        assertEquals(8, io { dao.getAllSlotsDirect() }.size)
        assertEquals(0, notifications().size)
        assertTrue(app.stub.discordMessages.isEmpty() && app.stub.telegramMessages.isEmpty())
    }
}
