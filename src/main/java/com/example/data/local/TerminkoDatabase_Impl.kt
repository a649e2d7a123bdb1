/*
 * Supplies the concrete database behind TerminkoDatabase. It creates two tables, app_settings and
 * exam_slots, checks an existing file against that same schema when it is opened, and hands out
 * one lazily built TerminkoDao. Room calls the create, drop, validate and migration hooks on the
 * delegate from createOpenDelegate while opening the file. The invalidation tracker and
 * clearAllTables name the same two tables, so change notifications and wipes cover exactly what
 * createAllTables builds. Table and column definitions must stay identical across createAllTables,
 * dropAllTables, onValidateSchema and the tracker, or validation fails on open.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TerminkoDatabase_Impl : TerminkoDatabase() {
  /**
   * The DAO is built on the first terminkoDao call and reused afterwards, so every caller shares
   * one TerminkoDao_Impl bound to this database; lazy's default mode synchronizes that first build
   * across threads.
   */
  private val _terminkoDao: Lazy<TerminkoDao> = lazy {
    TerminkoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version; Room compares the hash stored in room_master_table
    // with the identity hashes given here to decide whether the on-disk schema is the one this
    // code expects.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "bb807e56e6d11517fb9af06fb6732c8f", "eca9fab10a9b74beae7dc10c0cc974c9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and id is the single key, so each settings row is addressed by
        // its id; flags such as isMonitoringActive and darkTheme are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` INTEGER NOT NULL, `kategorija` TEXT NOT NULL, `lokacije` TEXT NOT NULL, `vrstaIzpita` TEXT NOT NULL, `watchedIds` TEXT NOT NULL, `discordWebhookUrl` TEXT NOT NULL, `telegramBotToken` TEXT NOT NULL, `telegramChatId` TEXT NOT NULL, `intervalSeconds` INTEGER NOT NULL, `isMonitoringActive` INTEGER NOT NULL, `obmocje` INTEGER NOT NULL, `specificLocations` TEXT NOT NULL, `alarmOnNew` INTEGER NOT NULL, `filtrirajRezultate` INTEGER NOT NULL, `dateFrom` TEXT NOT NULL, `dateTo` TEXT NOT NULL, `darkTheme` INTEGER NOT NULL, `lastCheckTime` INTEGER NOT NULL, `lastCheckStatus` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The key is a TEXT id, so writing a slot whose id already exists hits the stored row
        // rather than adding a second one; datumIzpita and detectedAt are kept as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exam_slots` (`id` TEXT NOT NULL, `izpitniCenter` TEXT NOT NULL, `kategorija` TEXT NOT NULL, `vrstaIzpita` TEXT NOT NULL, `datumIzpita` INTEGER NOT NULL, `datumIzpitaFormatiran` TEXT NOT NULL, `detectedAt` INTEGER NOT NULL, `isNew` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps one row in room_master_table, so re-running table creation
        // overwrites the stored hash instead of failing on the existing key; the hash must equal
        // the first one passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bb807e56e6d11517fb9af06fb6732c8f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // room_master_table is left in place; when the tables are created again, its row is
        // overwritten by the INSERT OR REPLACE in createAllTables.
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `exam_slots`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker on each opened connection so observers of the two
        // tables are told about later writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text search sync triggers before migrations run so they cannot fire while
        // tables are being changed.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Reads each table as SQLite reports it and compares it with the expected definition,
      // returning at the first mismatch with an expected-versus-found message; exam_slots is
      // checked only after app_settings matches.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // In each Column the true flag is notNull and the integer is the position in the primary
        // key, so 1 marks id as the only key column and 0 marks every other column; null means no
        // default value.
        _columnsAppSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("kategorija", TableInfo.Column("kategorija", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("lokacije", TableInfo.Column("lokacije", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("vrstaIzpita", TableInfo.Column("vrstaIzpita", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("watchedIds", TableInfo.Column("watchedIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("discordWebhookUrl", TableInfo.Column("discordWebhookUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("telegramBotToken", TableInfo.Column("telegramBotToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("telegramChatId", TableInfo.Column("telegramChatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("intervalSeconds", TableInfo.Column("intervalSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("isMonitoringActive", TableInfo.Column("isMonitoringActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("obmocje", TableInfo.Column("obmocje", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("specificLocations", TableInfo.Column("specificLocations", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("alarmOnNew", TableInfo.Column("alarmOnNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("filtrirajRezultate", TableInfo.Column("filtrirajRezultate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("dateFrom", TableInfo.Column("dateFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("dateTo", TableInfo.Column("dateTo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("darkTheme", TableInfo.Column("darkTheme", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("lastCheckTime", TableInfo.Column("lastCheckTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("lastCheckStatus", TableInfo.Column("lastCheckStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        // The empty foreign key and index sets are part of the definition compared below, so the
        // table is expected to have neither.
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = TableInfo.read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return RoomOpenDelegate.ValidationResult(false, "app_settings(com.example.data.local.AppSettings).\n" +
                  " Expected:\n" + _infoAppSettings + "\n" +
                  " Found:\n" + _existingAppSettings)
        }
        val _columnsExamSlots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Unlike app_settings, the key here is a TEXT column, again at primary key position 1.
        _columnsExamSlots.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("izpitniCenter", TableInfo.Column("izpitniCenter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("kategorija", TableInfo.Column("kategorija", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("vrstaIzpita", TableInfo.Column("vrstaIzpita", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("datumIzpita", TableInfo.Column("datumIzpita", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("datumIzpitaFormatiran", TableInfo.Column("datumIzpitaFormatiran", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("detectedAt", TableInfo.Column("detectedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamSlots.put("isNew", TableInfo.Column("isNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExamSlots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExamSlots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExamSlots: TableInfo = TableInfo("exam_slots", _columnsExamSlots, _foreignKeysExamSlots, _indicesExamSlots)
        val _existingExamSlots: TableInfo = TableInfo.read(connection, "exam_slots")
        if (!_infoExamSlots.equals(_existingExamSlots)) {
          return RoomOpenDelegate.ValidationResult(false, "exam_slots(com.example.data.local.ExamSlotEntity).\n" +
                  " Expected:\n" + _infoExamSlots + "\n" +
                  " Found:\n" + _existingExamSlots)
        }
        // Reached only when both tables matched; a passing result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The empty shadow-table and view maps mean the tracker watches only the two named tables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_settings", "exam_slots")
  }

  public override fun clearAllTables() {
    // false matches the absence of foreign keys in both tables; rows of both tables are deleted
    // while the tables themselves remain.
    super.performClear(false, "app_settings", "exam_slots")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room uses this map to check that each converter class the DAO needs is supplied when the
    // database is built; the list comes from TerminkoDao_Impl.
    _typeConvertersMap.put(TerminkoDao::class, TerminkoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, and createAutoMigrations likewise returns none, so no
    // automatic path exists between schema versions.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared DAO, creating it on first access.
   */
  public override fun terminkoDao(): TerminkoDao = _terminkoDao.value
}
