package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row table: every settings query reads id 1, so a REPLACE insert overwrites that one row.
 * intervalSeconds is in seconds, so 900 means 15 minutes.
 */
@Entity(tableName = "app_settings")
data class AppSettings(
    @PrimaryKey val id: Int = 1, // Singleton config table

    // Search filters
    val kategorija: String = "B",
    val lokacije: String = "ljubljana, domžale",
    val vrstaIzpita: String = "vožnja",

    // Watched ids
    val watchedIds: String = "(14108)",

    // Webhook Discord & Telegram credentials
    val discordWebhookUrl: String = "",
    val telegramBotToken: String = "",
    val telegramChatId: String = "",

    // Checking schedule
    val intervalSeconds: Int = 900, // Default 15 mins
    val isMonitoringActive: Boolean = false,

    // Request parameters
    val obmocje: Int = 0,
    val specificLocations: String = "",
    val alarmOnNew: Boolean = true,

    // Filter applied results
    val filtrirajRezultate: Boolean = false,
    val dateFrom: String = "",
    val dateTo: String = "",

    // UI Theme
    val darkTheme: Boolean = false,

    // Status stats
    val lastCheckTime: Long = 0L,
    val lastCheckStatus: String = "Ni preverjeno"
)
