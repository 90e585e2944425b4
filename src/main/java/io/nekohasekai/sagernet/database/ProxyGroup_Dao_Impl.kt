/*
 * Saves and loads proxy groups in the proxy_groups table through Room's performBlocking helper.
 * createGroup runs in a write transaction: it fills a zero userOrder from nextOrderOn on the same
 * connection, then inserts through the insert adapter, which encodes the subscription with
 * KryoConverters. allGroups and getById run read-only queries and rebuild each row through
 * readGroup. readGroup decodes the subscription blob. The insert adapter is built once in init and
 * reused by every createGroup call.
 */
package io.nekohasekai.sagernet.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import io.nekohasekai.sagernet.fmt.KryoConverters
import kotlin.reflect.KClass

/**
 * Room data-access implementation for the proxy_groups table. The subscription column holds the
 * SubscriptionBean's Kryo form.
 */
public class ProxyGroup_Dao_Impl(
  __db: RoomDatabase,
) : ProxyGroup.Dao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProxyGroup: EntityInsertAdapter<ProxyGroup>
  init {
    this.__db = __db
    this.__insertAdapterOfProxyGroup = object : EntityInsertAdapter<ProxyGroup>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. Any other id is
      // inserted as given, and OR ABORT fails the insert if a row with that id already exists.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `proxy_groups` (`id`,`userOrder`,`ungrouped`,`name`,`type`,`subscription`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProxyGroup) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.userOrder)
        statement.bindLong(3, if (entity.ungrouped) 1L else 0L)
        val _name = entity.name
        if (_name == null) statement.bindNull(4) else statement.bindText(4, _name)
        statement.bindLong(5, entity.type.toLong())
        val _subscription = entity.subscription
        if (_subscription == null) {
          statement.bindNull(6)
        } else {
          // Only a present subscription is encoded. A null one stays NULL, and readGroup turns
          // NULL back into null.
          statement.bindBlob(6, KryoConverters.serialize(_subscription))
        }
      }
    }
  }

  /**
   * A group without a userOrder is put after the others.
   */
  public override fun createGroup(group: ProxyGroup): Long = performBlocking(__db, false, true) {
      // nextOrderOn uses the same connection and transaction as the insert. With orders 1, 2 and 5
      // stored, a group with userOrder 0 gets 6.
      _connection ->
    if (group.userOrder == 0L) group.userOrder = nextOrderOn(_connection)
    // The new rowid is written back into the passed group, so the caller's object carries its id.
    group.id = __insertAdapterOfProxyGroup.insertAndReturnId(_connection, group)
    group.id
  }

  public override fun allGroups(): List<ProxyGroup> {
    val _sql: String = "SELECT * FROM proxy_groups ORDER BY userOrder"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ProxyGroup> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readGroup(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getById(groupId: Long): ProxyGroup? {
    val _sql: String = "SELECT * FROM proxy_groups WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId)
        // id is the primary key, so at most one row matches; no match gives null.
        if (_stmt.step()) readGroup(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  private fun nextOrderOn(_connection: androidx.sqlite.SQLiteConnection): Long {
    val _stmt: SQLiteStatement = _connection.prepare("SELECT MAX(userOrder) + 1 FROM proxy_groups")
    try {
      // MAX over an empty table is NULL, and NULL + 1 stays NULL, so the isNull check makes the
      // first group's order 1.
      return if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else 1L
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column indexes are looked up by name for every row, and getColumnIndexOrThrow throws if one is
   * missing. The constructor arguments are positional, so their order must match ProxyGroup's
   * constructor.
   */
  private fun readGroup(_stmt: SQLiteStatement): ProxyGroup {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
    val _columnIndexOfUngrouped: Int = getColumnIndexOrThrow(_stmt, "ungrouped")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfSubscription: Int = getColumnIndexOrThrow(_stmt, "subscription")
    val _tmpName: String? = if (_stmt.isNull(_columnIndexOfName)) null else _stmt.getText(_columnIndexOfName)
    val _tmpSubscription: SubscriptionBean? = if (_stmt.isNull(_columnIndexOfSubscription)) {
      null
    } else {
      KryoConverters.deserialize(SubscriptionBean(), _stmt.getBlob(_columnIndexOfSubscription))
    }
    return ProxyGroup(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfUserOrder),
        _stmt.getLong(_columnIndexOfUngrouped).toInt() != 0, _tmpName,
        _stmt.getLong(_columnIndexOfType).toInt(), _tmpSubscription)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
