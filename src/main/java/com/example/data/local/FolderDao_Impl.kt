/*
 * Maps Folder rows to and from the folders table of a Room database. The constructor builds one
 * statement adapter each for insert, update and delete. The three write methods run those adapters
 * inside performSuspending with a write transaction, while the point read and the count use a
 * read-only connection without one. getAllFolders instead returns a Flow whose query block runs
 * again whenever Room reports a change to the folders table, so every write made through this
 * class sends collectors a fresh list with the newest folders first.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Folder
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes the folders table, in the same generated style as DocumentDao_Impl. Writes run
 * through performSuspending in a transaction; the list read is a Flow that re-queries when the
 * table changes.
 */
class FolderDao_Impl(
  __db: RoomDatabase,
) : FolderDao {
  /**
   * Database that every adapter and query runs against; each call opens its connection through it.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter; its SQL lets an id of 0 stand for a row whose key SQLite should choose.
   */
  private val __insertAdapterOfFolder: EntityInsertAdapter<Folder>

  /**
   * Matches on id alone, so the other fields of the passed Folder play no part in a delete.
   */
  private val __deleteAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder>

  /**
   * Rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder>
  init {
    this.__db = __db
    this.__insertAdapterOfFolder = object : EntityInsertAdapter<Folder>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid; a Folder with
      // id 0 inserted into a table whose largest id is 6 would normally get 7. A nonzero id is
      // stored as given, and OR ABORT makes a clash with an existing id throw instead of replacing
      // the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `folders` (`id`,`name`,`colorHex`,`iconName`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Folder) {
        // Bind indexes are 1-based and follow the column order of the INSERT list.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.colorHex)
        statement.bindText(4, entity.iconName)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__deleteAdapterOfFolder = object : EntityDeleteOrUpdateAdapter<Folder>() {
      protected override fun createQuery(): String = "DELETE FROM `folders` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Folder) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfFolder = object : EntityDeleteOrUpdateAdapter<Folder>() {
      // id appears in both SET and WHERE, so the key stays unchanged; if no row has that id, the
      // statement changes nothing and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `folders` SET `id` = ?,`name` = ?,`colorHex` = ?,`iconName` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Folder) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.colorHex)
        statement.bindText(4, entity.iconName)
        statement.bindLong(5, entity.createdAt)
        // The sixth placeholder is the WHERE id, bound to the same value as the first.
        statement.bindLong(6, entity.id)
      }
    }
  }

  /**
   * Returns the rowid of the new row, which for an id of 0 is the key SQLite just assigned.
   */
  public override suspend fun insertFolder(folder: Folder): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFolder.insertAndReturnId(_connection, folder)
    _result
  }

  /**
   * Runs as a write inside a transaction. The method returns Unit, so callers cannot tell whether
   * any row matched.
   */
  public override suspend fun updateFolder(folder: Folder): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFolder.handle(_connection, folder)
  }

  /**
   * Follows the same pattern as the update: an id with no row deletes nothing.
   */
  public override suspend fun deleteFolder(folder: Folder): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFolder.handle(_connection, folder)
  }

  public override fun getAllFolders(): Flow<List<Folder>> {
    val _sql: String = "SELECT * FROM folders ORDER BY createdAt DESC"
    // The array names the tables this Flow observes. A write to folders through Room invalidates
    // it and reruns the block below, which prepares and closes a fresh statement each time.
    return createFlow(__db, false, arrayOf("folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name, so the mapping does not depend on the order
        // SELECT * returns; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIconName: Int = getColumnIndexOrThrow(_stmt, "iconName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Folder> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, so an empty
        // table yields an empty list.
        while (_stmt.step()) {
          val _item: Folder
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpIconName: String
          _tmpIconName = _stmt.getText(_columnIndexOfIconName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Folder(_tmpId,_tmpName,_tmpColorHex,_tmpIconName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getFolderById(folderId: Long): Folder? {
    val _sql: String = "SELECT * FROM folders WHERE id = ?"
    // Read-only and outside a transaction, which is all a single SELECT needs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, folderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIconName: Int = getColumnIndexOrThrow(_stmt, "iconName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: Folder?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpIconName: String
          _tmpIconName = _stmt.getText(_columnIndexOfIconName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = Folder(_tmpId,_tmpName,_tmpColorHex,_tmpIconName,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFolderById(folderId: Long) {
    val _sql: String = "DELETE FROM folders WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, folderId)
        // One step() executes the DELETE; a missing id deletes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFolderCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM folders"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, holding 0 for an empty table, so the else
        // branch serves only as a default.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to a Long or a String, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
