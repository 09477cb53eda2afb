/*
 * Room database implementation for two tables, folders and scanned_documents, with no foreign
 * keys, indices, views or FTS tables. Room drives the open delegate: createAllTables builds a
 * fresh schema, onValidateSchema compares the live tables against the expected column lists, and
 * onOpen starts invalidation tracking. The same two table names are repeated in the tracker,
 * clearAllTables and dropAllTables, so a new entity must be added to each of them. Each DAO is
 * built once per database instance, on first request.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to folderDao() still share
   * one FolderDao_Impl.
   */
  private val _folderDao: Lazy<FolderDao> = lazy {
    FolderDao_Impl(this)
  }

  private val _documentDao: Lazy<DocumentDao> = lazy {
    DocumentDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 4, as AppDatabase declares. The first hash is also written into
    // room_master_table in createAllTables, so the two literals must always change together.
    val _openDelegate = object : RoomOpenDelegate(4,
        "354415c249d0129bced0be2ff989553d", "b8ea2e66ff4405962f12a9a059b8df2b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT makes SQLite never reuse an id, even after the highest-numbered folder is
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `iconName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // folderId is the only nullable INTEGER and has no REFERENCES clause, so a document can
        // point at a folder id that no longer exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scanned_documents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folderId` INTEGER, `title` TEXT NOT NULL, `originalText` TEXT NOT NULL, `currentText` TEXT NOT NULL, `translatedText` TEXT, `targetLanguage` TEXT, `sourceType` TEXT NOT NULL, `imageUri` TEXT, `isEncrypted` INTEGER NOT NULL, `wordCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Fixed key 42 with OR REPLACE keeps exactly one row, so running this again overwrites the
        // hash rather than adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '354415c249d0129bced0be2ff989553d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // room_master_table is not dropped; its row is overwritten when createAllTables runs
        // again.
        connection.execSQL("DROP TABLE IF EXISTS `folders`")
        connection.execSQL("DROP TABLE IF EXISTS `scanned_documents`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so Flow queries in the DAOs re-emit after writes to either table.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before migration SQL runs; with no FTS tables declared, this
        // should find none to remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Column arguments are name, SQL type, notNull, primary-key position and default value. Only
      // id has position 1; all others are 0. The tables are checked in order, and the first
      // mismatch returns. For example, if a migration leaves colorHex nullable, the read info has
      // notNull false against the expected true, equals fails, and the message lists both layouts.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFolders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFolders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFolders.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsFolders.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, 1))
        _columnsFolders.put("iconName", TableInfo.Column("iconName", "TEXT", true, 0, null, 1))
        _columnsFolders.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFolders: TableInfo = TableInfo("folders", _columnsFolders, _foreignKeysFolders,
            _indicesFolders)
        // read queries the live database, so validation reflects what migrations actually
        // produced, not what the code expects.
        val _existingFolders: TableInfo = read(connection, "folders")
        if (!_infoFolders.equals(_existingFolders)) {
          return ValidationResult(false,
              "folders(com.example.data.model.Folder).\n Expected:\n${_infoFolders}\n Found:\n${_existingFolders}")
        }
        val _columnsScannedDocuments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsScannedDocuments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        // notNull is false here to match the nullable folderId column; marking it true would fail
        // validation on every existing database.
        _columnsScannedDocuments.put("folderId", TableInfo.Column("folderId", "INTEGER", false, 0,
            null, 1))
        _columnsScannedDocuments.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsScannedDocuments.put("originalText", TableInfo.Column("originalText", "TEXT", true,
            0, null, 1))
        _columnsScannedDocuments.put("currentText", TableInfo.Column("currentText", "TEXT", true, 0,
            null, 1))
        _columnsScannedDocuments.put("translatedText", TableInfo.Column("translatedText", "TEXT",
            false, 0, null, 1))
        _columnsScannedDocuments.put("targetLanguage", TableInfo.Column("targetLanguage", "TEXT",
            false, 0, null, 1))
        _columnsScannedDocuments.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0,
            null, 1))
        _columnsScannedDocuments.put("imageUri", TableInfo.Column("imageUri", "TEXT", false, 0, null,
            1))
        _columnsScannedDocuments.put("isEncrypted", TableInfo.Column("isEncrypted", "INTEGER", true,
            0, null, 1))
        _columnsScannedDocuments.put("wordCount", TableInfo.Column("wordCount", "INTEGER", true, 0,
            null, 1))
        _columnsScannedDocuments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsScannedDocuments.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        // With no foreign key expected, deleting a folder does not touch its documents in SQL;
        // DocumentDao.resetFolderForDocuments exists to clear those references.
        val _foreignKeysScannedDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScannedDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScannedDocuments: TableInfo = TableInfo("scanned_documents",
            _columnsScannedDocuments, _foreignKeysScannedDocuments, _indicesScannedDocuments)
        val _existingScannedDocuments: TableInfo = read(connection, "scanned_documents")
        if (!_infoScannedDocuments.equals(_existingScannedDocuments)) {
          return ValidationResult(false,
              "scanned_documents(com.example.data.model.ScannedDocument).\n Expected:\n${_infoScannedDocuments}\n Found:\n${_existingScannedDocuments}")
        }
        // Reached only when both tables match exactly.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // The empty maps mean no shadow or view tables to track, so only the two named tables trigger
    // invalidation.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "folders", "scanned_documents")
  }

  public override fun clearAllTables() {
    // Deletes rows but keeps the tables. The false flag matches a schema without foreign keys.
    super.performClear(false, "folders", "scanned_documents")
  }

  /**
   * Each DAO reports the converter classes it needs, keyed by the DAO interface, so Room can check
   * they were supplied to the builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(FolderDao::class, FolderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DocumentDao::class, DocumentDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Both auto-migration methods return empty collections, so schema upgrades get no automatic
    // migrations from here.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call constructs the DAO, and later calls return the same instance.
   */
  public override fun folderDao(): FolderDao = _folderDao.value

  public override fun documentDao(): DocumentDao = _documentDao.value
}
