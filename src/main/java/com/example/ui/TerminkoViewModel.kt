/*
 * Holds the UI state for exam-slot monitoring: saved settings, the stored slots, a refresh flag
 * and a one-shot status message. It builds its own database-backed repository and turns the
 * repository's flows into StateFlows scoped to the ViewModel. On creation it makes sure settings
 * exist and then runs one foreground sync. User actions read the latest settings snapshot, copy it
 * with changes, save it through the repository and, when monitoring changes, schedule or cancel a
 * periodic WorkManager job. That job is kept under one unique name, so scheduling again replaces
 * it rather than adding a second one.
 */
package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.data.local.AppSettings
import com.example.data.local.ExamSlotEntity
import com.example.data.local.TerminkoDatabase
import com.example.data.repository.TerminkoRepository
import com.example.worker.TerminkoWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TerminkoViewModel(application: Application) : AndroidViewModel(application) {
    private val database = TerminkoDatabase.getDatabase(application)
    private val repository = TerminkoRepository(application, database.terminkoDao())
    private val workManager = WorkManager.getInstance(application)

    /**
     * Stays null until the repository's first emission, which is why every writer below falls back
     * to AppSettings(). WhileSubscribed(5000) keeps the upstream running for five seconds after
     * the last collector leaves, so a quick resubscribe does not restart it.
     */
    val settings: StateFlow<AppSettings?> = repository.settingsFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    /**
     * Starts as an empty list, so the UI cannot tell "not loaded yet" from "no slots stored".
     */
    val slots: StateFlow<List<ExamSlotEntity>> = repository.slotsFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Set by both the startup sync and refreshNow, and refreshNow uses it as its only guard
     * against overlapping fetches.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Null means there is nothing to show. The UI resets it through clearStatusMessage after
     * displaying it.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    init {
        // Automatically run initial setup and sync on startup
        viewModelScope.launch {
            // Runs in the same coroutine as the fetch, so the fetch starts only after this call
            // returns.
            repository.getOrInitializeSettings()
            // Immediately run a one-time sync
            _isRefreshing.value = true
            _statusMessage.value = "Preverjanje prostih terminov..."
            val result = repository.fetchAndProcessSlots(false)
            _isRefreshing.value = false
            if (result.isSuccess) {
                // The count is the size of the list in the successful result, or 0 when that list
                // is null; a result holding three slots gives 3.
                val count = result.getOrNull()?.size ?: 0
                _statusMessage.value = "Uspešno preverjeno! Najdenih terminov: $count"
            } else {
                // The text comes from the exception's localizedMessage, so a failure without a
                // message is shown with the literal text null.
                _statusMessage.value = "Napaka pri preverjanju: ${result.exceptionOrNull()?.localizedMessage}"
            }
        }
    }

    /**
     * Overwrites every form field on the current settings snapshot but keeps isMonitoringActive
     * and darkTheme. It persists the result and refreshes the periodic job only when monitoring is
     * on.
     */
    fun updateSettings(
        kategorija: String,
        lokacije: String,
        vrstaIzpita: String,
        watchedIds: String,
        discordWebhookUrl: String,
        telegramBotToken: String,
        telegramChatId: String,
        intervalSeconds: Int,
        obmocje: Int,
        specificLocations: String,
        alarmOnNew: Boolean,
        filtrirajRezultate: Boolean,
        dateFrom: String = "",
        dateTo: String = ""
    ) {
        viewModelScope.launch {
            // If settings have not emitted yet, this falls back to AppSettings() defaults. Any
            // field not passed in, such as isMonitoringActive or darkTheme, is then saved with
            // its default value.
            val current = settings.value ?: AppSettings()
            val updated = current.copy(
                kategorija = kategorija,
                lokacije = lokacije,
                vrstaIzpita = vrstaIzpita,
                watchedIds = watchedIds,
                discordWebhookUrl = discordWebhookUrl,
                telegramBotToken = telegramBotToken,
                telegramChatId = telegramChatId,
                intervalSeconds = intervalSeconds,
                obmocje = obmocje,
                specificLocations = specificLocations,
                alarmOnNew = alarmOnNew,
                filtrirajRezultate = filtrirajRezultate,
                dateFrom = dateFrom,
                dateTo = dateTo
            )
            repository.updateSettings(updated)

            // Re-schedule background work if active
            if (updated.isMonitoringActive) {
                // Uses the freshly built object instead of the settings flow, which may not have
                // re-emitted yet, so a changed interval takes effect at once.
                scheduleBackgroundWork(updated)
            }
            _statusMessage.value = "Nastavitve uspešno shranjene!"
        }
    }

    fun toggleMonitoring() {
        viewModelScope.launch {
            // Inverts whatever the snapshot holds at the moment of the call and saves that before
            // touching WorkManager.
            val current = settings.value ?: AppSettings()
            val newState = !current.isMonitoringActive
            
            val updated = current.copy(isMonitoringActive = newState)
            repository.updateSettings(updated)

            if (newState) {
                scheduleBackgroundWork(updated)
                _statusMessage.value = "Nadzor v ozadju vklopljen!"
            } else {
                cancelBackgroundWork()
                _statusMessage.value = "Nadzor v ozadju izklopljen!"
            }
        }
    }

    fun refreshNow() {
        // Checked on the caller's thread before launching. A tap during the startup sync is
        // therefore ignored rather than queued.
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            _statusMessage.value = "Preverjanje prostih terminov..."
            val result = repository.fetchAndProcessSlots(false)
            _isRefreshing.value = false
            if (result.isSuccess) {
                val count = result.getOrNull()?.size ?: 0
                _statusMessage.value = "Uspešno preverjeno! Najdenih terminov: $count"
            } else {
                _statusMessage.value = "Napaka pri preverjanju: ${result.exceptionOrNull()?.localizedMessage}"
            }
        }
    }

    fun setDarkTheme(enabled: Boolean) {
        viewModelScope.launch {
            // Changes only darkTheme on the snapshot, with no status message.
            val current = settings.value ?: AppSettings()
            val updated = current.copy(darkTheme = enabled)
            repository.updateSettings(updated)
        }
    }

    fun sendTestNotification() {
        viewModelScope.launch {
            try {
                // The repository produces the status text itself. Any Exception it throws is
                // turned into an error message instead of reaching the UI.
                val status = repository.sendTestNotification()
                _statusMessage.value = status
            } catch (e: Exception) {
                _statusMessage.value = "Napaka pri testnem obvestilu: ${e.localizedMessage}"
            }
        }
    }

    fun markAllAsRead() {
        viewModelScope.launch {
            repository.markAllAsRead()
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            // Only the stored slots are cleared; settings and the periodic job stay as they are.
            repository.clearAllSlots()
            _statusMessage.value = "Zgodovina terminov očiščena."
        }
    }

    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    // WorkManager interactions
    private fun scheduleBackgroundWork(settings: AppSettings) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // WorkManager supports periodic intervals of minimum 15 minutes.
        val intervalMins = (settings.intervalSeconds / 60).coerceAtLeast(15).toLong()

        Log.d("TerminkoViewModel", "Scheduling WorkManager task every $intervalMins minutes.")

        val periodicRequest = PeriodicWorkRequestBuilder<TerminkoWorker>(
            intervalMins, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .addTag("TerminkoCheckWork")
            .build()

        // With UPDATE, a job already queued under this name gets the new request instead of a
        // second copy running. The same name must match the one in cancelBackgroundWork.
        workManager.enqueueUniquePeriodicWork(
            "TerminkoPeriodicCheck",
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )
    }

    private fun cancelBackgroundWork() {
        Log.d("TerminkoViewModel", "Cancelling WorkManager task.")
        // Cancels by the unique name rather than the tag, so it removes exactly the job enqueued
        // above.
        workManager.cancelUniqueWork("TerminkoPeriodicCheck")
    }
}
