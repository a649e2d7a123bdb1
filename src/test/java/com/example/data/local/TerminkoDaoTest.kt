/*
 * Checks TerminkoDao against a real Room database under Robolectric. One test covers the settings
 * Flow's first two emissions and the replace-on-insert rule. The other covers slot ordering,
 * id-only deletes, marking slots old and clearing. Each test clears all tables first, so rows left
 * by another test cannot reach its asserts.
 */
package com.example.data.local

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TerminkoDaoTest {
    private val database = TerminkoDatabase.getDatabase(RuntimeEnvironment.getApplication())
    private val dao = database.terminkoDao()

    /**
     * Positional fields after id are centre, category, exam type, numeric date, formatted date and
     * detection time. isNew keeps its default.
     */
    private fun slot(id: String, date: Long) =
        ExamSlotEntity(id, "Center $id", "B", "Vožnja", date, "datum $id", 0L)

    @Test
    fun settingsFlowEmitsNullThenTheStoredRowAndInsertReplacesIt() = runBlocking(Dispatchers.IO) {
        database.clearAllTables()
        // The first emission completes started, so the insert below happens only once the Flow is
        // collecting, and the null emission cannot be missed.
        val started = CompletableDeferred<Unit>()
        val emissions = async { dao.getSettings().onEach { started.complete(Unit) }.take(2).toList() }
        started.await()
        dao.insertSettings(AppSettings(kategorija = "C"))
        // take(2) stops collecting after the null and the inserted row. The timeout fails the test
        // instead of hanging if the second emission never arrives.
        assertEquals(listOf(null, AppSettings(kategorija = "C")), withTimeout(5000) { emissions.await() })

        // A second insert with the same default id replaces the row instead of adding another.
        dao.insertSettings(AppSettings(kategorija = "A", darkTheme = true, lastCheckTime = 7L))
        assertEquals(AppSettings(kategorija = "A", darkTheme = true, lastCheckTime = 7L), dao.getSettingsDirect())
    }

    @Test
    fun slotsAreOrderedByDateDeletedByIdMarkedOldAndCleared() = runBlocking(Dispatchers.IO) {
        database.clearAllTables()
        // The slots are inserted out of order, so an ascending result shows the query sorts by
        // date rather than by insertion.
        dao.insertSlots(listOf(slot("b", 200L), slot("a", 100L), slot("c", 300L)))
        assertEquals(listOf("a", "b", "c"), dao.getAllSlots().first().map { it.id })

        // Only the id matters for a delete: the other fields differ from the stored row.
        dao.deleteSlots(listOf(slot("b", 999L)))
        assertEquals(listOf("a", "c"), dao.getAllSlotsDirect().map { it.id })

        dao.markAllSlotsAsOld()
        assertEquals(listOf(false, false), dao.getAllSlotsDirect().map { it.isNew })

        dao.clearSlots()
        assertEquals(emptyList<ExamSlotEntity>(), dao.getAllSlotsDirect())
    }
}
