/*
 * Robolectric UI tests of the dashboard that MainActivity shows, each driving Compose nodes by
 * their Slovenian labels and then checking the result in the app database's DAO, in WorkManager,
 * in the notification shadow or in what the local HTTP server reached as app.stub has recorded.
 * Most tests first wait for the check the app runs at start, then act with taps or text
 * replacement. They poll with waitFor, because view-model coroutines and database writes finish
 * after the UI action returns.
 */
package com.example.ui

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.AppRule
import com.example.MainActivity
import com.example.data.local.AppSettings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make drawing the decor view into a Bitmap produce real pixels, which the
 * dark-theme test measures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardScreenTest {
    /**
     * Order 0 makes this the outer rule, so the app's database and server exist before the compose
     * rule launches the activity and are torn down after it.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val dao get() = app.database.terminkoDao()
    /**
     * The !! fails the test if no settings row exists; the app writes that row at start. Each DAO
     * call runs on Dispatchers.IO, off the test thread, which Robolectric treats as the main
     * thread.
     */
    private fun settings() = runBlocking(Dispatchers.IO) { dao.getSettingsDirect()!! }
    private fun slots() = runBlocking(Dispatchers.IO) { dao.getAllSlotsDirect() }
    /**
     * Gives the instance held in the activity's ViewModelStore, creating one only if none is
     * there.
     */
    private fun viewModel() = ViewModelProvider(compose.activity)[TerminkoViewModel::class.java]

    // Idles the main looper too, where the view model's coroutines resume.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    /**
     * Collects nodes instead of asserting, so a missing text gives false and waitFor keeps polling
     * instead of failing.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches the one toggleable node whose merged text holds the label, scrolled into view before
     * it is tapped.
     */
    private fun switchOf(label: String) = compose.onNode(isToggleable() and hasText(label)).performScrollTo()

    /** Waits for the start's check (the stand-in's 8 slots stored), then lets its snackbar go. */
    private fun awaitFirstCheck() {
        waitFor { shown("Status: Uspešno (8 terminov)") }
        // Moves the compose clock past the snackbar's display time so later tests start without
        // it.
        compose.mainClock.advanceTimeBy(10_000)
    }

    @Test
    fun startShowsTheDashboardCreatesTheSettingsAndRunsAFirstCheck() {
        waitFor { shown("Status: Uspešno (8 terminov)") && shown("Uspešno preverjeno! Najdenih terminov: 8") }
        compose.onNodeWithText("Preveri zdaj").assertExists()
        // Resets the two fields the first check writes, so any other field that differs from the
        // defaults in AppSettings() fails the comparison.
        assertEquals(AppSettings(), settings().copy(lastCheckTime = 0L, lastCheckStatus = "Ni preverjeno"))
        assertTrue(settings().lastCheckTime > 0)
    }

    @Test
    fun checkNowShowsProgressAndIgnoresASecondTap() {
        awaitFirstCheck()
        // Clearing drops the start check's requests, so the count below holds only the tapped
        // check.
        app.stub.requests.clear()
        // A 300 ms delay per answer keeps the check running while the second tap lands and the
        // indeterminate progress bar is asserted.
        app.stub.delayMillis = 300
        compose.onNodeWithText("Preveri zdaj").performClick()
        compose.onNodeWithText("Preveri zdaj").performClick()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        waitFor { !viewModel().isRefreshing.value }
        // With 8 slots and a page size of 3, the pages hold 3, 3 and 2. A second check started by
        // the second tap would push the count above three.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
        // One check reads the stand-in's three pages.
        assertEquals(3, app.stub.requests.size)
    }

    @Test
    fun saveSettingsStoresTheFormAndKeepsANumberThatIsNotANumber() {
        awaitFirstCheck()
        // Fields are found by label together with their current value, here the default category
        // "B".
        compose.onNode(hasText("Kategorija") and hasText("B")).performTextReplacement("C, CE")
        // "pol ure" is not a number, so the saved interval must stay at 900.
        compose.onNode(hasText("Interval (sekunde)") and hasText("900")).performTextReplacement("pol ure")
        compose.onNode(hasText("Območje (0-5)") and hasText("0")).performTextReplacement("3")
        compose.onNodeWithText("Shrani nastavitve").performScrollTo().performClick()
        // Waits on the category because the save is asynchronous; only then are the other fields
        // read.
        waitFor { settings().kategorija == "C, CE" }
        assertEquals(900, settings().intervalSeconds)
        assertEquals(3, settings().obmocje)
        waitFor { shown("Nastavitve uspešno shranjene!") }
    }

    @Test
    fun monitoringSwitchEnqueuesAndCancelsThePeriodicCheck() {
        awaitFirstCheck()
        // 1799 s is 29 min 59 s, and the repeat interval asserted below is 29 minutes (1799 / 60 =
        // 29).
        runBlocking(Dispatchers.IO) { dao.insertSettings(settings().copy(intervalSeconds = 1799)) }
        // The switch must act on the new interval, so the view model has to see the row first.
        waitFor { viewModel().settings.value?.intervalSeconds == 1799 }
        val workManager = WorkManager.getInstance(compose.activity)
        fun work() = workManager.getWorkInfosForUniqueWork("TerminkoPeriodicCheck").get()

        switchOf("Nadzor v ozadju").performClick()
        waitFor { work().isNotEmpty() }
        assertTrue(settings().isMonitoringActive)
        val info = work().single()
        assertEquals(TimeUnit.MINUTES.toMillis(29), info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)

        switchOf("Nadzor v ozadju").performClick()
        // Cancelled unique work stays listed with state CANCELLED until WorkManager prunes it, so
        // the test checks the state, not an empty list.
        waitFor { work().single().state == WorkInfo.State.CANCELLED }
        assertTrue(!settings().isMonitoringActive)
    }

    @Test
    fun slotListShowsStoredSlotsInDateOrderWithTheBadgeOnlyOnNewOnes() {
        awaitFirstCheck()
        val first = slots().first()
        // Rewrites one stored slot as already read, so 8 badges become 7.
        runBlocking(Dispatchers.IO) { dao.insertSlots(listOf(first.copy(isNew = false))) }
        waitFor { compose.onAllNodes(hasText("NOV")).fetchSemanticsNodes().size == 7 }
        // Takes each slot's top in data-file order. The sorted comparison therefore needs the
        // file's rows in date order and the list drawn in that order.
        val tops = app.stub.slots.map { slot ->
            compose.onNode(hasText("${slot.datum} ob ${slot.ura}")).fetchSemanticsNode().positionInRoot.y
        }
        assertEquals(tops.sorted(), tops)
        slots().forEach { slot ->
            compose.onNode(hasText(slot.datumIzpitaFormatiran) and hasAnySibling(hasText(slot.izpitniCenter))
                and hasAnySibling(hasText("${slot.kategorija} · ${slot.vrstaIzpita}"))).assertExists()
        }
        // The read slot is the first by date: every badge stands below its card.
        val firstDate = compose.onNode(hasText(first.datumIzpitaFormatiran)).fetchSemanticsNode()
        // The bottom of the read card's date; every remaining badge must lie lower on screen.
        val firstBottom = firstDate.positionInRoot.y + firstDate.size.height
        assertTrue(compose.onAllNodes(hasText("NOV")).fetchSemanticsNodes().all { it.positionInRoot.y > firstBottom })
    }

    @Test
    fun markAllAsReadClearsEveryBadge() {
        awaitFirstCheck()
        compose.onNodeWithContentDescription("Označi vse kot prebrano").performScrollTo().performClick()
        waitFor { !shown("NOV") }
        assertTrue(slots().none { it.isNew })
    }

    @Test
    fun clearHistoryDeletesEverySlot() {
        awaitFirstCheck()
        compose.onNodeWithContentDescription("Počisti vse").performScrollTo().performClick()
        waitFor { shown("Prosti termini (0)") }
        assertEquals(emptyList<Any>(), slots())
    }

    @Test
    fun darkThemeSwitchIsStoredAndDarkensTheScreen() {
        awaitFirstCheck()
        fun background(): Float {
            // An 8×8 bitmap takes only the top-left corner of the drawn window. Pixel (2, 2) is
            // the background there, and luminance above 0.5 means a light theme.
            val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
            compose.activity.window.decorView.draw(Canvas(bitmap))
            return Color(bitmap.getPixel(2, 2)).luminance()
        }
        assertTrue(background() > 0.5f)
        switchOf("Temna tema").performClick()
        waitFor { settings().darkTheme && background() < 0.5f }
    }

    @Test
    fun testNotificationNamesEachChannelAndSendsNothingForABlankOne() {
        awaitFirstCheck()
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        runBlocking(Dispatchers.IO) {
            // The webhook path fits the server's Discord route. The token "no-token" is not
            // digits:chars, so the server answers 401 and the status reports Telegram as NAPAKA.
            dao.insertSettings(settings().copy(discordWebhookUrl = "${app.stub.url}/api/webhooks/1/abc", telegramBotToken = "no-token", telegramChatId = "42"))
        }
        waitFor { viewModel().settings.value?.telegramChatId == "42" }
        compose.onNodeWithText("Pošlji testno obvestilo").performScrollTo().performClick()
        waitFor { shown("Poslano: obvestilo na telefonu, Discord, Telegram (NAPAKA)") }
        assertEquals(1, app.stub.discordMessages.size)
        assertEquals(1, notifications.allNotifications.size)

        // Lets the first snackbar go, so the shorter second message is not matched against the old
        // one.
        compose.mainClock.advanceTimeBy(10_000)
        // Blank webhook and token leave only the phone notification: Discord stays at 1 message
        // and notifications rise to 2.
        runBlocking(Dispatchers.IO) { dao.insertSettings(settings().copy(discordWebhookUrl = "", telegramBotToken = "")) }
        waitFor { viewModel().settings.value?.discordWebhookUrl == "" }
        compose.onNodeWithText("Pošlji testno obvestilo").performScrollTo().performClick()
        waitFor { shown("Poslano: obvestilo na telefonu") }
        assertEquals(1, app.stub.discordMessages.size)
        assertEquals(2, notifications.allNotifications.size)
    }

    @Test
    fun statusMessageIsShownThenCleared() {
        awaitFirstCheck()
        compose.onNodeWithContentDescription("Počisti vse").performScrollTo().performClick()
        waitFor { shown("Zgodovina terminov očiščena.") }
        // Past the snackbar's time, the view model clears statusMessage and the text disappears.
        compose.mainClock.advanceTimeBy(10_000)
        waitFor { viewModel().statusMessage.value == null && !shown("Zgodovina terminov očiščena.") }
    }

    @Test
    fun notificationPermissionIsAskedOnResume() {
        // ShadowActivity records the last permission request the activity made. It must hold
        // POST_NOTIFICATIONS alone.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }
}
