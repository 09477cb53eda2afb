/*
 * Implements DocumentDao for the scanned_documents table of a Room database, moving each
 * ScannedDocument's thirteen fields to and from SQL columns. Three adapters, built once in init,
 * bind an entity's fields to positional parameters for insert-or-replace, delete-by-id and
 * update-by-id. Read methods prepare SQL, bind arguments, find column indexes by name and map each
 * row back into a ScannedDocument. Writes and one-shot reads run through performSuspending on a
 * connection from __db. List queries return Flows from createFlow that watch scanned_documents and
 * re-run the query when the table changes, and every prepared statement is closed in a finally
 * block.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.ScannedDocument
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase that every method runs against. The constructor parameter shares its name
 * with the private field, so init has to assign it through this.
 */
class DocumentDao_Impl(
  __db: RoomDatabase,
) : DocumentDao {
  /**
   * Every method gets its connections from this database, through performSuspending for suspend
   * calls and createFlow for observed queries.
   */
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so inserting an entity whose id already exists deletes that row and
   * writes the new one instead of failing on the primary key.
   */
  private val __insertAdapterOfScannedDocument: EntityInsertAdapter<ScannedDocument>

  /**
   * Matches the row to delete only by id, so the other fields of the passed entity do not need to
   * match what is stored.
   */
  private val __deleteAdapterOfScannedDocument: EntityDeleteOrUpdateAdapter<ScannedDocument>

  /**
   * Uses UPDATE OR ABORT keyed by id. An entity whose id has no row changes nothing, and a
   * constraint failure aborts the statement.
   */
  private val __updateAdapterOfScannedDocument: EntityDeleteOrUpdateAdapter<ScannedDocument>
  /**
   * All three adapters are assigned here before any DAO method can run, and each is reused on
   * every call rather than rebuilt.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfScannedDocument = object : EntityInsertAdapter<ScannedDocument>() {
      // An id of 0 becomes NULL so SQLite assigns a new row id
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scanned_documents` (`id`,`folderId`,`title`,`originalText`,`currentText`,`translatedText`,`targetLanguage`,`sourceType`,`imageUri`,`isEncrypted`,`wordCount`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 13 follow the column order in the INSERT text, so adding or reordering a
      // column means changing both together. For example, a document with id 0 and folderId null
      // binds 0 at position 1, which the SQL turns into a fresh row id, and NULL at position 2, so
      // it is stored without a folder.
      protected override fun bind(statement: SQLiteStatement, entity: ScannedDocument) {
        statement.bindLong(1, entity.id)
        // The nullable property is copied into a local so that the null check and the bind use the
        // same value, and the non-null branch can smart-cast to Long.
        val _tmpFolderId: Long? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpFolderId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.originalText)
        statement.bindText(5, entity.currentText)
        val _tmpTranslatedText: String? = entity.translatedText
        if (_tmpTranslatedText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTranslatedText)
        }
        val _tmpTargetLanguage: String? = entity.targetLanguage
        if (_tmpTargetLanguage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTargetLanguage)
        }
        statement.bindText(8, entity.sourceType)
        val _tmpImageUri: String? = entity.imageUri
        if (_tmpImageUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpImageUri)
        }
        // The Boolean is stored as the integer 1 or 0. The readers below treat any nonzero value
        // as true.
        val _tmp: Int = if (entity.isEncrypted) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        // wordCount is an Int widened to Long for binding, and the readers narrow it back with
        // toInt.
        statement.bindLong(11, entity.wordCount.toLong())
        // The two timestamps are bound as raw Long values with no conversion, and the list queries
        // sort by updatedAt.
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfScannedDocument = object : EntityDeleteOrUpdateAdapter<ScannedDocument>() {
      protected override fun createQuery(): String = "DELETE FROM `scanned_documents` WHERE `id` = ?"

      // Only the id is bound, matching the single placeholder in the DELETE text.
      protected override fun bind(statement: SQLiteStatement, entity: ScannedDocument) {
        statement.bindLong(1, entity.id)
      }
    }
    // The SET clause rewrites id as well, but position 1 and the WHERE placeholder at position 14
    // both receive entity.id, so the primary key itself never changes.
    this.__updateAdapterOfScannedDocument = object : EntityDeleteOrUpdateAdapter<ScannedDocument>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `scanned_documents` SET `id` = ?,`folderId` = ?,`title` = ?,`originalText` = ?,`currentText` = ?,`translatedText` = ?,`targetLanguage` = ?,`sourceType` = ?,`imageUri` = ?,`isEncrypted` = ?,`wordCount` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      // Positions 1 to 13 repeat the insert adapter's binding order, and position 14 feeds the
      // WHERE clause. Keep the two bind blocks in step with their column lists.
      protected override fun bind(statement: SQLiteStatement, entity: ScannedDocument) {
        statement.bindLong(1, entity.id)
        val _tmpFolderId: Long? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpFolderId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.originalText)
        statement.bindText(5, entity.currentText)
        val _tmpTranslatedText: String? = entity.translatedText
        if (_tmpTranslatedText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTranslatedText)
        }
        val _tmpTargetLanguage: String? = entity.targetLanguage
        if (_tmpTargetLanguage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTargetLanguage)
        }
        statement.bindText(8, entity.sourceType)
        val _tmpImageUri: String? = entity.imageUri
        if (_tmpImageUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpImageUri)
        }
        val _tmp: Int = if (entity.isEncrypted) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.wordCount.toLong())
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.updatedAt)
        // This is the WHERE id value. If no stored row has this id, the UPDATE affects zero rows
        // and raises no error.
        statement.bindLong(14, entity.id)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. The returned Long is the row id
   * SQLite reports for the insert, which for an entity with id 0 is the newly assigned id.
   */
  public override suspend fun insertDocument(document: ScannedDocument): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfScannedDocument.insertAndReturnId(_connection, document)
    _result
  }

  /**
   * handle reports how many rows it deleted, but that count is discarded because this method
   * returns Unit. Deleting a document that is already gone does nothing.
   */
  public override suspend fun deleteDocument(document: ScannedDocument): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfScannedDocument.handle(_connection, document)
  }

  /**
   * Runs the update inside a writable transaction. As with delete, the affected-row count is
   * discarded, so a missing row goes unnoticed by the caller.
   */
  public override suspend fun updateDocument(document: ScannedDocument): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfScannedDocument.handle(_connection, document)
  }

  /**
   * The Flow is tied to the scanned_documents table. Any insert, update or delete through this
   * database re-runs the query and emits a fresh list. An empty table emits an empty list.
   */
  public override fun getAllDocuments(): Flow<List<ScannedDocument>> {
    // Most recently updated documents come first. Rows with equal updatedAt have no defined order
    // between them.
    val _sql: String = "SELECT * FROM scanned_documents ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("scanned_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are found by column name once per run, before stepping. getColumnIndexOrThrow
        // throws if a column is missing, so a renamed column fails here instead of reading the
        // wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        val _columnIndexOfCurrentText: Int = getColumnIndexOrThrow(_stmt, "currentText")
        val _columnIndexOfTranslatedText: Int = getColumnIndexOrThrow(_stmt, "translatedText")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "targetLanguage")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ScannedDocument> = mutableListOf()
        // Each step moves to the next row and returns false once no rows remain, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: ScannedDocument
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginalText: String
          _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
          val _tmpCurrentText: String
          _tmpCurrentText = _stmt.getText(_columnIndexOfCurrentText)
          val _tmpTranslatedText: String?
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp: Int
          // Any nonzero stored value maps to true. For example, 1 and 2 both give true and only 0
          // gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp != 0
          val _tmpWordCount: Int
          // toInt keeps the low 32 bits of the stored Long, so a value above Int.MAX_VALUE would
          // wrap.
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional, so this order must match ScannedDocument's constructor
          // parameters exactly. Swapping two String columns would compile but mix up the fields.
          _item = ScannedDocument(_tmpId,_tmpFolderId,_tmpTitle,_tmpOriginalText,_tmpCurrentText,_tmpTranslatedText,_tmpTargetLanguage,_tmpSourceType,_tmpImageUri,_tmpIsEncrypted,_tmpWordCount,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The finished list is the value emitted by the Flow for this run of the query.
        _result
      } finally {
        // The statement is closed in finally so that an exception thrown while mapping a row does
        // not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Passing a folder id never returns documents whose folderId is NULL, because NULL = ? is never
   * true in SQL. Those documents come only from getUncategorizedDocuments.
   */
  public override fun getDocumentsByFolder(folderId: Long): Flow<List<ScannedDocument>> {
    val _sql: String = "SELECT * FROM scanned_documents WHERE folderId = ? ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("scanned_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter indexes start at 1, and this query has only one placeholder.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, folderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        val _columnIndexOfCurrentText: Int = getColumnIndexOrThrow(_stmt, "currentText")
        val _columnIndexOfTranslatedText: Int = getColumnIndexOrThrow(_stmt, "translatedText")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "targetLanguage")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ScannedDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannedDocument
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginalText: String
          _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
          val _tmpCurrentText: String
          _tmpCurrentText = _stmt.getText(_columnIndexOfCurrentText)
          val _tmpTranslatedText: String?
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ScannedDocument(_tmpId,_tmpFolderId,_tmpTitle,_tmpOriginalText,_tmpCurrentText,_tmpTranslatedText,_tmpTargetLanguage,_tmpSourceType,_tmpImageUri,_tmpIsEncrypted,_tmpWordCount,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query uses IS NULL because folderId = NULL never matches. It returns exactly the documents
   * that resetFolderForDocuments or an insert with a null folderId left without a folder.
   */
  public override fun getUncategorizedDocuments(): Flow<List<ScannedDocument>> {
    val _sql: String = "SELECT * FROM scanned_documents WHERE folderId IS NULL ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("scanned_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        val _columnIndexOfCurrentText: Int = getColumnIndexOrThrow(_stmt, "currentText")
        val _columnIndexOfTranslatedText: Int = getColumnIndexOrThrow(_stmt, "translatedText")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "targetLanguage")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ScannedDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannedDocument
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginalText: String
          _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
          val _tmpCurrentText: String
          _tmpCurrentText = _stmt.getText(_columnIndexOfCurrentText)
          val _tmpTranslatedText: String?
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ScannedDocument(_tmpId,_tmpFolderId,_tmpTitle,_tmpOriginalText,_tmpCurrentText,_tmpTranslatedText,_tmpTargetLanguage,_tmpSourceType,_tmpImageUri,_tmpIsEncrypted,_tmpWordCount,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The flags ask for a read-only connection with no transaction. LIMIT 1 together with a single
   * step returns at most one document, and null when the id is absent.
   */
  public override suspend fun getDocumentById(id: Long): ScannedDocument? {
    val _sql: String = "SELECT * FROM scanned_documents WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        val _columnIndexOfCurrentText: Int = getColumnIndexOrThrow(_stmt, "currentText")
        val _columnIndexOfTranslatedText: Int = getColumnIndexOrThrow(_stmt, "translatedText")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "targetLanguage")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ScannedDocument?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginalText: String
          _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
          val _tmpCurrentText: String
          _tmpCurrentText = _stmt.getText(_columnIndexOfCurrentText)
          val _tmpTranslatedText: String?
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ScannedDocument(_tmpId,_tmpFolderId,_tmpTitle,_tmpOriginalText,_tmpCurrentText,_tmpTranslatedText,_tmpTargetLanguage,_tmpSourceType,_tmpImageUri,_tmpIsEncrypted,_tmpWordCount,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchDocuments(query: String): Flow<List<ScannedDocument>> {
    // The same query string is bound to all three placeholders. It is not escaped, so a % or _
    // inside it acts as a LIKE wildcard. SQLite LIKE ignores case for ASCII letters only. title,
    // originalText and translatedText are searched, as DocumentDao.searchDocuments declares.
    val _sql: String = "SELECT * FROM scanned_documents WHERE title LIKE '%' || ? || '%' OR originalText LIKE '%' || ? || '%' OR translatedText LIKE '%' || ? || '%' ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("scanned_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same text goes to positions 1, 2 and 3. An empty query makes each pattern '%%',
        // which matches every non-null title, so every row is returned. A NULL translatedText
        // makes its LIKE test NULL, but the row still matches through title or originalText.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        val _columnIndexOfCurrentText: Int = getColumnIndexOrThrow(_stmt, "currentText")
        val _columnIndexOfTranslatedText: Int = getColumnIndexOrThrow(_stmt, "translatedText")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "targetLanguage")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ScannedDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannedDocument
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginalText: String
          _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
          val _tmpCurrentText: String
          _tmpCurrentText = _stmt.getText(_columnIndexOfCurrentText)
          val _tmpTranslatedText: String?
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ScannedDocument(_tmpId,_tmpFolderId,_tmpTitle,_tmpOriginalText,_tmpCurrentText,_tmpTranslatedText,_tmpTargetLanguage,_tmpSourceType,_tmpImageUri,_tmpIsEncrypted,_tmpWordCount,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a read-only connection. COUNT(*) always yields one row, so an empty table gives 0 from
   * the count itself, and the else branch is only a fallback.
   */
  public override suspend fun getDocumentCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM scanned_documents"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column index 0, the only column in the result, and narrowed to
          // Int.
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

  /**
   * Deletes by id alone inside a writable transaction, without needing a full entity as
   * deleteDocument does. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteDocumentById(id: Long) {
    val _sql: String = "DELETE FROM scanned_documents WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step runs the DELETE. It returns no rows, so its result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets folderId to NULL on every document in the given folder, inside one transaction. For
   * example, if folder 5 holds three documents, all three move to the uncategorized list.
   * updatedAt is not touched, so their order in the lists stays the same.
   */
  public override suspend fun resetFolderForDocuments(folderId: Long) {
    val _sql: String = "UPDATE scanned_documents SET folderId = NULL WHERE folderId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, folderId)
        // One step applies the UPDATE to every matching row at once. Zero matches is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every field binds directly as a long, text
   * or NULL value, so no type converters are involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
