/*
 * Room row for one exam slot, keyed by a string id, holding its date both as a Long and as
 * formatted text.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "exam_slots")
data class ExamSlotEntity(
    @PrimaryKey val id: String,
    val izpitniCenter: String,
    val kategorija: String,
    val vrstaIzpita: String,
    val datumIzpita: Long,
    val datumIzpitaFormatiran: String,
    val detectedAt: Long,
    val isNew: Boolean = true
)
