/*
 * Implements TerminkoDao with Room's connection API over two tables: the settings row with id 1 in
 * app_settings, and the exam slots in exam_slots. Each table can be read in two ways. One is a
 * Flow from createFlow, which runs the query again whenever the named table changes. The other is
 * a one-shot read through performSuspending. Both use the same row-mapping helper for their table.
 * Writes go through the insert and delete adapters or through the raw-statement helper, each
 * inside a writable transaction. A change they make to a table runs that table's Flows again.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class TerminkoDao_Impl(
  private val __db: RoomDatabase,
) : TerminkoDao {
  /**
   * INSERT OR REPLACE overwrites the row with the same id instead of failing, so insertSettings
   * serves both as the first save and as every later update. The bind order below must match this
   * list: 19 placeholders for 19 columns.
   */
  private val __insertAdapterOfAppSettings: EntityInsertAdapter<AppSettings> = object : EntityInsertAdapter<AppSettings>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_settings` (`id`,`kategorija`,`lokacije`,`vrstaIzpita`,`watchedIds`,`discordWebhookUrl`,`telegramBotToken`,`telegramChatId`,`intervalSeconds`,`isMonitoringActive`,`obmocje`,`specificLocations`,`alarmOnNew`,`filtrirajRezultate`,`dateFrom`,`dateTo`,`darkTheme`,`lastCheckTime`,`lastCheckStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are 1-based. Int fields are widened to Long, and Booleans are bound with
    // bindBoolean.
    protected override fun bind(statement: SQLiteStatement, entity: AppSettings) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.kategorija)
      statement.bindText(3, entity.lokacije)
      statement.bindText(4, entity.vrstaIzpita)
      statement.bindText(5, entity.watchedIds)
      statement.bindText(6, entity.discordWebhookUrl)
      statement.bindText(7, entity.telegramBotToken)
      statement.bindText(8, entity.telegramChatId)
      statement.bindLong(9, entity.intervalSeconds.toLong())
      statement.bindBoolean(10, entity.isMonitoringActive)
      statement.bindLong(11, entity.obmocje.toLong())
      statement.bindText(12, entity.specificLocations)
      statement.bindBoolean(13, entity.alarmOnNew)
      statement.bindBoolean(14, entity.filtrirajRezultate)
      statement.bindText(15, entity.dateFrom)
      statement.bindText(16, entity.dateTo)
      statement.bindBoolean(17, entity.darkTheme)
      statement.bindLong(18, entity.lastCheckTime)
      statement.bindText(19, entity.lastCheckStatus)
    }
  }

  /**
   * Slots follow the same replace-on-conflict rule. A slot inserted again with an existing id
   * overwrites that row, including its isNew flag.
   */
  private val __insertAdapterOfExamSlotEntity: EntityInsertAdapter<ExamSlotEntity> = object : EntityInsertAdapter<ExamSlotEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `exam_slots` (`id`,`izpitniCenter`,`kategorija`,`vrstaIzpita`,`datumIzpita`,`datumIzpitaFormatiran`,`detectedAt`,`isNew`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ExamSlotEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.izpitniCenter)
      statement.bindText(3, entity.kategorija)
      statement.bindText(4, entity.vrstaIzpita)
      // Column 5 holds the numeric date that the slot queries sort by. The formatted text in
      // column 6 plays no part in the ordering.
      statement.bindLong(5, entity.datumIzpita)
      statement.bindText(6, entity.datumIzpitaFormatiran)
      statement.bindLong(7, entity.detectedAt)
      statement.bindBoolean(8, entity.isNew)
    }
  }

  // Keyed by the primary key only, as @Delete matches rows.
  private val __deleteAdapterOfExamSlotEntity: EntityDeleteOrUpdateAdapter<ExamSlotEntity> = object : EntityDeleteOrUpdateAdapter<ExamSlotEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `exam_slots` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ExamSlotEntity) {
      statement.bindText(1, entity.id)
    }
  }

  /**
   * Emits null while no row with id 1 exists, then the row again after every change to
   * app_settings. Only id 1 is ever read, so rows with other ids are never returned.
   */
  public override fun getSettings(): Flow<AppSettings?> {
    val _sql: String = "SELECT * FROM app_settings WHERE id = 1"
    // Re-runs the query whenever app_settings changes.
    return createFlow(__db, false, arrayOf("app_settings")) { _connection ->
      __readSettings(_connection, _sql)
    }
  }

  /**
   * One-shot read of the same row. The true argument opens the connection read-only, and false
   * runs it without a transaction.
   */
  public override suspend fun getSettingsDirect(): AppSettings? {
    val _sql: String = "SELECT * FROM app_settings WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      __readSettings(_connection, _sql)
    }
  }

  /**
   * Runs in a writable transaction. Because the adapter uses INSERT OR REPLACE, saving the same id
   * again replaces the stored row.
   */
  public override suspend fun insertSettings(settings: AppSettings): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppSettings.insert(_connection, settings)
  }

  /**
   * Sorts by the numeric datumIzpita in ascending order, so dates 200, 100, 300 come out as 100,
   * 200, 300. Equal dates have no defined order.
   */
  public override fun getAllSlots(): Flow<List<ExamSlotEntity>> {
    val _sql: String = "SELECT * FROM exam_slots ORDER BY datumIzpita ASC"
    return createFlow(__db, false, arrayOf("exam_slots")) { _connection ->
      __readSlots(_connection, _sql)
    }
  }

  public override suspend fun getAllSlotsDirect(): List<ExamSlotEntity> {
    val _sql: String = "SELECT * FROM exam_slots ORDER BY datumIzpita ASC"
    return performSuspending(__db, true, false) { _connection ->
      __readSlots(_connection, _sql)
    }
  }

  /**
   * The whole list goes in one transaction, so an exception partway through rolls back every row
   * of that call.
   */
  public override suspend fun insertSlots(slots: List<ExamSlotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExamSlotEntity.insert(_connection, slots)
  }

  /**
   * The delete adapter binds only each slot's id, so a slot matches a stored row by id alone,
   * whatever its other fields hold. Ids that are not in the table change nothing.
   */
  public override suspend fun deleteSlots(slots: List<ExamSlotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfExamSlotEntity.handleMultiple(_connection, slots)
  }

  /**
   * Removes every slot row in one statement and leaves app_settings untouched.
   */
  public override suspend fun clearSlots() {
    __execute("DELETE FROM exam_slots")
  }

  /**
   * Sets isNew to false on every slot at once. All other columns keep their values.
   */
  public override suspend fun markAllSlotsAsOld() {
    __execute("UPDATE exam_slots SET isNew = 0")
  }

  /**
   * Shared path for write statements that take no parameters. One step() runs the statement, and
   * the finally closes it even if step() throws.
   */
  private suspend fun __execute(_sql: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun __readSettings(_connection: SQLiteConnection, _sql: String): AppSettings? {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // step() returns false when no row matches. That case becomes the null callers see before
      // any settings have been saved.
      if (!_stmt.step()) return null
      // Columns are looked up by name, so a missing column throws instead of filling a field from
      // the wrong position. Long columns are narrowed back to Int for the Int fields.
      return AppSettings(
        id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")).toInt(),
        kategorija = _stmt.getText(getColumnIndexOrThrow(_stmt, "kategorija")),
        lokacije = _stmt.getText(getColumnIndexOrThrow(_stmt, "lokacije")),
        vrstaIzpita = _stmt.getText(getColumnIndexOrThrow(_stmt, "vrstaIzpita")),
        watchedIds = _stmt.getText(getColumnIndexOrThrow(_stmt, "watchedIds")),
        discordWebhookUrl = _stmt.getText(getColumnIndexOrThrow(_stmt, "discordWebhookUrl")),
        telegramBotToken = _stmt.getText(getColumnIndexOrThrow(_stmt, "telegramBotToken")),
        telegramChatId = _stmt.getText(getColumnIndexOrThrow(_stmt, "telegramChatId")),
        intervalSeconds = _stmt.getLong(getColumnIndexOrThrow(_stmt, "intervalSeconds")).toInt(),
        isMonitoringActive = _stmt.getBoolean(getColumnIndexOrThrow(_stmt, "isMonitoringActive")),
        obmocje = _stmt.getLong(getColumnIndexOrThrow(_stmt, "obmocje")).toInt(),
        specificLocations = _stmt.getText(getColumnIndexOrThrow(_stmt, "specificLocations")),
        alarmOnNew = _stmt.getBoolean(getColumnIndexOrThrow(_stmt, "alarmOnNew")),
        filtrirajRezultate = _stmt.getBoolean(getColumnIndexOrThrow(_stmt, "filtrirajRezultate")),
        dateFrom = _stmt.getText(getColumnIndexOrThrow(_stmt, "dateFrom")),
        dateTo = _stmt.getText(getColumnIndexOrThrow(_stmt, "dateTo")),
        darkTheme = _stmt.getBoolean(getColumnIndexOrThrow(_stmt, "darkTheme")),
        lastCheckTime = _stmt.getLong(getColumnIndexOrThrow(_stmt, "lastCheckTime")),
        lastCheckStatus = _stmt.getText(getColumnIndexOrThrow(_stmt, "lastCheckStatus"))
      )
    } finally {
      _stmt.close()
    }
  }

  /**
   * Builds one entity per row until step() returns false. An empty table gives an empty list,
   * never null.
   */
  private fun __readSlots(_connection: SQLiteConnection, _sql: String): List<ExamSlotEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<ExamSlotEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ExamSlotEntity(
          id = _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
          izpitniCenter = _stmt.getText(getColumnIndexOrThrow(_stmt, "izpitniCenter")),
          kategorija = _stmt.getText(getColumnIndexOrThrow(_stmt, "kategorija")),
          vrstaIzpita = _stmt.getText(getColumnIndexOrThrow(_stmt, "vrstaIzpita")),
          datumIzpita = _stmt.getLong(getColumnIndexOrThrow(_stmt, "datumIzpita")),
          datumIzpitaFormatiran = _stmt.getText(getColumnIndexOrThrow(_stmt, "datumIzpitaFormatiran")),
          detectedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "detectedAt")),
          isNew = _stmt.getBoolean(getColumnIndexOrThrow(_stmt, "isNew"))
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every column maps directly to a Long, String or Boolean read.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
