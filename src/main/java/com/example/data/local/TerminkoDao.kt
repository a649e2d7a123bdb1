/*
 * Room access to two tables: one settings row, always read at id 1, and exam slots, always
 * returned sorted by datumIzpita ascending. Each read comes both as a Flow, which re-emits when
 * its table changes, and as a one-shot suspend call.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TerminkoDao {
    /**
     * Emits null until a settings row with id 1 has been inserted.
     */
    @Query("SELECT * FROM app_settings WHERE id = 1")
    fun getSettings(): Flow<AppSettings?>

    @Query("SELECT * FROM app_settings WHERE id = 1")
    suspend fun getSettingsDirect(): AppSettings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSettings(settings: AppSettings)

    // slots
    @Query("SELECT * FROM exam_slots ORDER BY datumIzpita ASC")
    fun getAllSlots(): Flow<List<ExamSlotEntity>>

    @Query("SELECT * FROM exam_slots ORDER BY datumIzpita ASC")
    suspend fun getAllSlotsDirect(): List<ExamSlotEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSlots(slots: List<ExamSlotEntity>)

    @Delete
    suspend fun deleteSlots(slots: List<ExamSlotEntity>)

    @Query("DELETE FROM exam_slots")
    suspend fun clearSlots()

    /**
     * Sets isNew to false on every stored slot in one statement.
     */
    @Query("UPDATE exam_slots SET isNew = 0")
    suspend fun markAllSlotsAsOld()
}
