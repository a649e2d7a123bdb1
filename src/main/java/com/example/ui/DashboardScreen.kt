/*
 * Draws the dashboard from four StateFlows of TerminkoViewModel: the settings row, the slot list,
 * a refreshing flag and a one-off status message. Buttons and switches call straight back into the
 * ViewModel, and its writes return to the screen through those same flows. The settings form holds
 * its edits in local state and passes them on only when saved. A lifecycle observer asks for the
 * notification permission on resume, and each status message appears once in a snackbar before it
 * is cleared.
 */
package com.example.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.local.AppSettings
import com.example.data.local.ExamSlotEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Nadzorna plošča: stanje preverjanja, nastavitve in seznam najdenih terminov.
 */
@Composable
fun DashboardScreen(viewModel: TerminkoViewModel) {
    // settings is null until the row has been read, or when none is stored, so every use below
    // goes through ?. with a fallback.
    val settings by viewModel.settings.collectAsState()
    val slots by viewModel.slots.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()
    // remember keeps one host across recompositions, so a snackbar that is showing survives state
    // changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // Obvestila se prikažejo le z dovoljenjem POST_NOTIFICATIONS (API 33+), zato ga ob vsakem
    // nadaljevanju zaslona zahtevamo, dokler ni odobreno.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The result callback is empty, so a refusal is not recorded anywhere. The check on the next
    // resume simply asks again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on the lifecycle owner, so a different owner restarts this effect with a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        // Below API 33 the SDK_INT test fails first, so the permission lookup and the request
        // never happen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on the message text, so a new text restarts the effect. showSnackbar suspends until
    // the snackbar is dismissed, and only then is the message cleared. Clearing it lets the same
    // text show again when it is posted later.
    LaunchedEffect(statusMessage) {
        // A null message, including the null that clearStatusMessage leaves behind, ends the
        // effect without showing anything.
        val message = statusMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearStatusMessage()
    }

    // The Scaffold insets are applied before the extra 16 dp. The column then scrolls as one
    // piece, slot cards included.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Terminko", style = MaterialTheme.typography.headlineMedium)
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // A value of 0 means no check yet, both when settings are absent and when the
                    // stored time is 0.
                    val lastCheck = settings?.lastCheckTime ?: 0L
                    // The d. M. yyyy pattern drops leading zeros from day and month, the same form
                    // the date fields in the settings form are labelled with.
                    Text("Zadnje preverjanje: " + if (lastCheck == 0L) "še ni bilo" else
                        SimpleDateFormat("d. M. yyyy HH:mm", Locale("sl", "SI")).format(Date(lastCheck)))
                    Text("Status: ${settings?.lastCheckStatus ?: ""}")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button(onClick = viewModel::refreshNow) { Text("Preveri zdaj") }
                        // The spinner appears only while isRefreshing is true. The button stays
                        // enabled, so a tap during a check calls refreshNow again.
                        if (isRefreshing) CircularProgressIndicator(modifier = Modifier.padding(start = 12.dp).size(24.dp))
                    }
                }
            }
            // The callback ignores the new value and asks the ViewModel to flip the stored flag.
            // The switch therefore shows the stored state, not the tap itself.
            SwitchRow("Nadzor v ozadju", settings?.isMonitoringActive == true) { viewModel.toggleMonitoring() }
            SwitchRow("Temna tema", settings?.darkTheme == true) { viewModel.setDarkTheme(it) }
            Button(onClick = viewModel::sendTestNotification) { Text("Pošlji testno obvestilo") }

            // The form is composed only once a settings row exists, so its remembered fields start
            // from stored values.
            settings?.let { SettingsForm(it, viewModel) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Prosti termini (${slots.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = viewModel::markAllAsRead, content = ComposableSingletonsDashboardScreenKt.markAllReadIcon)
                // Coloured with the error container so it stands apart from the mark-as-read
                // button next to it.
                FilledIconButton(
                    onClick = viewModel::clearHistory,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    content = ComposableSingletonsDashboardScreenKt.clearAllIcon
                )
            }
            // Slots are drawn in the order the flow delivers them. Nothing here sorts or filters
            // them.
            slots.forEach { SlotCard(it) }
        }
    }
}

/**
 * The whole row is the toggle target, with the Switch role. The Switch gets a null callback, so
 * each tap is handled once, by the row, and accessibility services see a single control.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Draws one single-line field. number only switches the keyboard to digits; other text can still
 * be typed or pasted, which is why the save step parses it.
 */
@Composable
private fun SettingsField(label: String, value: String, onValueChange: (String) -> Unit, number: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Polja se napolnijo iz shranjenih nastavitev ob prvem prikazu; shranijo se šele z gumbom.
 */
@Composable
private fun SettingsForm(settings: AppSettings, viewModel: TerminkoViewModel) {
    // remember has no key, so later changes to the stored settings, including the one a save
    // causes, do not refill these fields. They keep what was typed for as long as the form stays
    // composed.
    var kategorija by remember { mutableStateOf(settings.kategorija) }
    var lokacije by remember { mutableStateOf(settings.lokacije) }
    var vrstaIzpita by remember { mutableStateOf(settings.vrstaIzpita) }
    var watchedIds by remember { mutableStateOf(settings.watchedIds) }
    var discordWebhookUrl by remember { mutableStateOf(settings.discordWebhookUrl) }
    var telegramBotToken by remember { mutableStateOf(settings.telegramBotToken) }
    var telegramChatId by remember { mutableStateOf(settings.telegramChatId) }
    // The numbers are kept as text, so a field can be empty or half-typed without the edit being
    // lost.
    var intervalSeconds by remember { mutableStateOf(settings.intervalSeconds.toString()) }
    var obmocje by remember { mutableStateOf(settings.obmocje.toString()) }
    var specificLocations by remember { mutableStateOf(settings.specificLocations) }
    var alarmOnNew by remember { mutableStateOf(settings.alarmOnNew) }
    var filtrirajRezultate by remember { mutableStateOf(settings.filtrirajRezultate) }
    var dateFrom by remember { mutableStateOf(settings.dateFrom) }
    var dateTo by remember { mutableStateOf(settings.dateTo) }

    Text("Nastavitve", style = MaterialTheme.typography.titleMedium)
    SettingsField("Kategorija", kategorija, { kategorija = it })
    SettingsField("Lokacije", lokacije, { lokacije = it })
    SettingsField("Vrsta izpita", vrstaIzpita, { vrstaIzpita = it })
    SettingsField("Spremljani ID-ji", watchedIds, { watchedIds = it })
    SettingsField("Discord webhook URL", discordWebhookUrl, { discordWebhookUrl = it })
    SettingsField("Telegram bot žeton", telegramBotToken, { telegramBotToken = it })
    SettingsField("Telegram chat ID", telegramChatId, { telegramChatId = it })
    SettingsField("Interval (sekunde)", intervalSeconds, { intervalSeconds = it }, number = true)
    SettingsField("Območje (0-5)", obmocje, { obmocje = it }, number = true)
    SettingsField("Specifični kraji", specificLocations, { specificLocations = it })
    SettingsField("Datum od (d. M. yyyy)", dateFrom, { dateFrom = it })
    SettingsField("Datum do (d. M. yyyy)", dateTo, { dateTo = it })
    SwitchRow("Alarm ob novem terminu", alarmOnNew) { alarmOnNew = it }
    SwitchRow("Filtriraj rezultate", filtrirajRezultate) { filtrirajRezultate = it }
    // Sends every field in one call, in the order updateSettings takes its parameters. For
    // example, an interval typed as " 90 " is trimmed to 90.
    Button(onClick = {
        viewModel.updateSettings(
            kategorija, lokacije, vrstaIzpita, watchedIds, discordWebhookUrl, telegramBotToken, telegramChatId,
            // Besedilo, ki ni število, pusti shranjeno vrednost.
            intervalSeconds.trim().toIntOrNull() ?: settings.intervalSeconds,
            obmocje.trim().toIntOrNull() ?: settings.obmocje,
            specificLocations, alarmOnNew, filtrirajRezultate, dateFrom, dateTo
        )
    }) { Text("Shrani nastavitve") }
}

/**
 * Shows one slot: the centre in bold, then category and exam type joined by a middle dot, then the
 * formatted date. A badge is added while the slot is flagged isNew.
 */
@Composable
private fun SlotCard(slot: ExamSlotEntity) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(slot.izpitniCenter, fontWeight = FontWeight.Bold)
                Text("${slot.kategorija} · ${slot.vrstaIzpita}")
                Text(slot.datumIzpitaFormatiran)
            }
            if (slot.isNew) Badge { ComposableSingletonsDashboardScreenKt.newBadgeText() }
        }
    }
}
