/*
 * Implements `ProxyEntity.Dao` on Room's SQLiteStatement API. Each method runs inside
 * `performBlocking`: reads are flagged read-only, writes run in a transaction. Each method
 * prepares one statement and closes it in `finally`, even when binding or stepping throws. Insert
 * and update share `bindProxy` for the five columns, and every selected row passes through
 * `readProxy`. Column positions and the Kryo encoding of `naiveBean` are therefore defined only in
 * those two helpers.
 */
package io.nekohasekai.sagernet.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import kotlin.reflect.KClass

/**
 * Room data-access implementation for the proxy_entities table. The bean column holds the
 * bean's Kryo form.
 */
public class ProxyEntity_Dao_Impl(
  __db: RoomDatabase,
) : ProxyEntity.Dao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProxyEntity: EntityInsertAdapter<ProxyEntity>

  private val __updateAdapterOfProxyEntity: EntityDeleteOrUpdateAdapter<ProxyEntity>
  init {
    this.__db = __db
    // `nullif(?, 0)` binds an id of 0 as NULL, so SQLite assigns a fresh row id. For example, a
    // new ProxyEntity with id 0 gets the next free id. OR ABORT fails the statement on a
    // constraint violation instead of replacing a row.
    this.__insertAdapterOfProxyEntity = object : EntityInsertAdapter<ProxyEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `proxy_entities` (`id`,`groupId`,`type`,`userOrder`,`naiveBean`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProxyEntity) {
        bindProxy(statement, entity)
      }
    }
    this.__updateAdapterOfProxyEntity = object : EntityDeleteOrUpdateAdapter<ProxyEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `proxy_entities` SET `id` = ?,`groupId` = ?,`type` = ?,`userOrder` = ?,`naiveBean` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProxyEntity) {
        bindProxy(statement, entity)
        // Parameter 6 is the WHERE clause. `bindProxy` already put the same id at parameter 1, so
        // the SET leaves the id unchanged.
        statement.bindLong(6, entity.id)
      }
    }
  }

  /**
   * Returns the row id SQLite assigned. `ProfileManager.createProfile` copies it into
   * `profile.id`.
   */
  public override fun addProxy(proxy: ProxyEntity): Long = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfProxyEntity.insertAndReturnId(_connection, proxy)
  }

  /**
   * Returns the number of rows updated: 0 when no row has this id.
   */
  public override fun updateProxy(proxy: ProxyEntity): Int = performBlocking(__db, false, true) {
      _connection ->
    __updateAdapterOfProxyEntity.handle(_connection, proxy)
  }

  public override fun getById(id: Long): ProxyEntity? {
    val _sql: String = "SELECT * FROM proxy_entities WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        // No matching row means `step()` is false, so the result is null.
        if (_stmt.step()) readProxy(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getByGroup(groupId: Long): List<ProxyEntity> {
    // Sorted by `userOrder`. SQL leaves rows with equal `userOrder` in no fixed order.
    val _sql: String = "SELECT * FROM proxy_entities WHERE groupId = ? ORDER BY userOrder"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId)
        val _result: MutableList<ProxyEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readProxy(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countByGroup(groupId: Long): Long {
    val _sql: String = "SELECT COUNT(*) FROM proxy_entities WHERE groupId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId)
        // COUNT always yields one row, so the 0L branch is only a fallback.
        if (_stmt.step()) _stmt.getLong(0) else 0L
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One more than the largest userOrder in the group; null for an empty group.
   */
  public override fun nextOrder(groupId: Long): Long? {
    // For orders 1, 2 and 5 this gives 6. For an empty group MAX is NULL and NULL + 1 stays NULL,
    // which the `isNull` check turns into a Kotlin null.
    val _sql: String = "SELECT MAX(userOrder) + 1 FROM proxy_entities WHERE groupId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByGroup(groupId: Long): Int {
    val _sql: String = "DELETE FROM proxy_entities WHERE groupId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId)
        _stmt.step()
        // Taken on the same connection right after `step()`, so it counts the rows this DELETE
        // removed.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Positions 1 to 5 are identical for the INSERT and the UPDATE, which is why both adapters can
   * share this. A null bean is stored as SQL NULL.
   */
  private fun bindProxy(statement: SQLiteStatement, entity: ProxyEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.groupId)
    statement.bindLong(3, entity.type.toLong())
    statement.bindLong(4, entity.userOrder)
    val _bean = entity.naiveBean
    if (_bean == null) {
      statement.bindNull(5)
    } else {
      statement.bindBlob(5, KryoConverters.serialize(_bean))
    }
  }

  /**
   * Columns are found by name for each row, and a missing column throws. A NULL bean column reads
   * back as a null bean; otherwise the blob is decoded into a fresh NaiveBean.
   */
  private fun readProxy(_stmt: SQLiteStatement): ProxyEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfUserOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
    val _columnIndexOfNaiveBean: Int = getColumnIndexOrThrow(_stmt, "naiveBean")
    val _tmpNaiveBean: NaiveBean? = if (_stmt.isNull(_columnIndexOfNaiveBean)) {
      null
    } else {
      KryoConverters.deserialize(NaiveBean(), _stmt.getBlob(_columnIndexOfNaiveBean))
    }
    // `type` is stored as a 64-bit integer and narrowed back to Int here.
    return ProxyEntity(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfGroupId),
        _stmt.getLong(_columnIndexOfType).toInt(), _stmt.getLong(_columnIndexOfUserOrder),
        _tmpNaiveBean)
  }

  public companion object {
    /**
     * Empty because the bean column is encoded by hand through `KryoConverters`, not through a
     * Room type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
