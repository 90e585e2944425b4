/*
 * Stores and reads routing rule rows in the rules table through a Room database passed in at
 * construction. Writes go through three entity adapters that the init block builds once. Reads
 * prepare SQL directly, look up each column's position by name, and copy every row into a
 * RuleEntity: 0/1 integers become booleans, and the packages and networkType text goes through
 * converters. Each public method runs its work inside performBlocking; writes ask for a writable
 * connection inside a transaction, and reads ask for a read-only connection without one. Every
 * prepared statement is closed in a finally block, so a statement is released even when reading
 * throws.
 */
package io.nekohasekai.sagernet.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements RuleEntity.Dao over the given RoomDatabase and caches no rows, so every call goes
 * back to the database and sees its current contents.
 */
public class RuleEntity_Dao_Impl(
  __db: RoomDatabase,
) : RuleEntity.Dao {
  private val __db: RoomDatabase

  /**
   * Builds the insert statement for a RuleEntity; createRule and insert both use it.
   */
  private val __insertAdapterOfRuleEntity: EntityInsertAdapter<RuleEntity>

  /**
   * Removes the stored row that matches a given entity; deleteRule and deleteRules both use it.
   */
  private val __deleteAdapterOfRuleEntity: EntityDeleteOrUpdateAdapter<RuleEntity>

  /**
   * Writes an entity's field values over its stored row; updateRule and updateRules both use it.
   */
  private val __updateAdapterOfRuleEntity: EntityDeleteOrUpdateAdapter<RuleEntity>
  /**
   * The adapters hold no per-call data, so one instance of each is reused by every call on this
   * object.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRuleEntity = RuleEntityInsertAdapter()
    this.__deleteAdapterOfRuleEntity = RuleEntityDeleteAdapter()
    this.__updateAdapterOfRuleEntity = RuleEntityUpdateAdapter()
  }

  /**
   * Inserts one rule and returns the row id SQLite assigned, which the caller can then pass to
   * getById or deleteById; the insert adapter decides what happens when the row conflicts with an
   * existing one.
   */
  public override fun createRule(rule: RuleEntity): Long = performBlocking(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfRuleEntity.insertAndReturnId(_connection, rule)
    _result
  }

  /**
   * Inserts the whole list inside one transaction, so a failure partway rolls back the rows
   * already written; an empty list writes nothing. No ids come back, unlike createRule.
   */
  public override fun insert(rules: List<RuleEntity>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfRuleEntity.insert(_connection, rules)
  }

  /**
   * Removes the row the delete adapter matches for this rule; the return type is Unit, so a caller
   * cannot tell whether a row was removed, unlike deleteById, which reports a count.
   */
  public override fun deleteRule(rule: RuleEntity): Unit = performBlocking(__db, false,
      true) { _connection ->
    __deleteAdapterOfRuleEntity.handle(_connection, rule)
  }

  /**
   * Deletes every rule in the list within one transaction, so a failure on any item leaves none of
   * the deletions applied.
   */
  public override fun deleteRules(rules: List<RuleEntity>): Unit = performBlocking(__db,
      false, true) { _connection ->
    __deleteAdapterOfRuleEntity.handleMultiple(_connection, rules)
  }

  /**
   * Writes the rule's current field values back to its stored row through the update adapter; as
   * with deleteRule, no count of changed rows is returned.
   */
  public override fun updateRule(rule: RuleEntity): Unit = performBlocking(__db, false,
      true) { _connection ->
    __updateAdapterOfRuleEntity.handle(_connection, rule)
  }

  /**
   * Applies all updates in a single transaction, so an error on one rule leaves none of the list's
   * changes applied.
   */
  public override fun updateRules(rules: List<RuleEntity>): Unit = performBlocking(__db,
      false, true) { _connection ->
    __updateAdapterOfRuleEntity.handleMultiple(_connection, rules)
  }

  /**
   * Returns the enabled rules whose packages text is not empty. The test packages != '' is not
   * true for NULL, so rows with NULL packages are left out along with empty ones. No ORDER BY is
   * given, so the order is whatever SQLite yields; an empty list means no enabled rule names any
   * package.
   */
  public override fun checkVpnNeeded(): List<RuleEntity> {
    val _sql: String = "SELECT * from rules WHERE (packages != '') AND enabled = 1"
    // The two flags ask for a read-only connection and no transaction, which is enough for a
    // single SELECT.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once, before the loop, and reused for every row;
        // getColumnIndexOrThrow throws if the result lacks a column, so a table missing any of
        // these eighteen fields fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUserOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfDomains: Int = getColumnIndexOrThrow(_stmt, "domains")
        val _columnIndexOfIP: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfSourcePort: Int = getColumnIndexOrThrow(_stmt, "sourcePort")
        val _columnIndexOfNetwork: Int = getColumnIndexOrThrow(_stmt, "network")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfAttrs: Int = getColumnIndexOrThrow(_stmt, "attrs")
        val _columnIndexOfOutbound: Int = getColumnIndexOrThrow(_stmt, "outbound")
        val _columnIndexOfReverse: Int = getColumnIndexOrThrow(_stmt, "reverse")
        val _columnIndexOfRedirect: Int = getColumnIndexOrThrow(_stmt, "redirect")
        val _columnIndexOfPackages: Int = getColumnIndexOrThrow(_stmt, "packages")
        val _columnIndexOfSsid: Int = getColumnIndexOrThrow(_stmt, "ssid")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
        val _result: MutableList<RuleEntity> = mutableListOf()
        // step() returns false after the last row, so a query that matches nothing returns an
        // empty list rather than null.
        while (_stmt.step()) {
          val _item: RuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUserOrder: Long
          _tmpUserOrder = _stmt.getLong(_columnIndexOfUserOrder)
          val _tmpEnabled: Boolean
          val _tmp: Int
          // enabled is stored as an integer; any nonzero value reads back as true, so 1 gives true
          // and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpDomains: String
          _tmpDomains = _stmt.getText(_columnIndexOfDomains)
          val _tmpIp: String
          _tmpIp = _stmt.getText(_columnIndexOfIP)
          val _tmpPort: String
          _tmpPort = _stmt.getText(_columnIndexOfPort)
          val _tmpSourcePort: String
          _tmpSourcePort = _stmt.getText(_columnIndexOfSourcePort)
          val _tmpNetwork: String
          _tmpNetwork = _stmt.getText(_columnIndexOfNetwork)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpAttrs: String
          _tmpAttrs = _stmt.getText(_columnIndexOfAttrs)
          val _tmpOutbound: Long
          _tmpOutbound = _stmt.getLong(_columnIndexOfOutbound)
          val _tmpReverse: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReverse).toInt()
          _tmpReverse = _tmp_1 != 0
          val _tmpRedirect: String
          _tmpRedirect = _stmt.getText(_columnIndexOfRedirect)
          val _tmpPackages: String
          _tmpPackages = _stmt.getText(_columnIndexOfPackages)
          val _tmp_2: List<String>
          // The packages column is one text value; ListConverter turns it into the List<String>
          // the entity keeps, while the SQL filter above tests only the stored text.
          _tmp_2 = ListConverter.toList(_tmpPackages)
          val _tmpSsid: String
          _tmpSsid = _stmt.getText(_columnIndexOfSsid)
          val _tmpNetworkType: String
          _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
          val _tmp_3: Set<String>
          // networkType is also stored as text and goes to StringCollectionConverter to become a
          // Set.
          _tmp_3 = StringCollectionConverter.toSet(_tmpNetworkType)
          // Arguments are positional and must follow RuleEntity's constructor order; most are
          // Strings, so swapping two of them would still compile but would put data in the wrong
          // field.
          _item = RuleEntity(_tmpId,_tmpName,_tmpUserOrder,_tmpEnabled,_tmpDomains,_tmpIp,_tmpPort,_tmpSourcePort,_tmpNetwork,_tmpSource,_tmpProtocol,_tmpAttrs,_tmpOutbound,_tmpReverse,_tmpRedirect,_tmp_2,_tmpSsid,_tmp_3)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter or converter throws midway;
        // any rows already collected are dropped along with the exception.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every rule sorted by userOrder ascending; rows that share a userOrder come back in no
   * guaranteed order among themselves. The row mapping repeats checkVpnNeeded's, so a new column
   * has to be added to each read method separately.
   */
  public override fun allRules(): List<RuleEntity> {
    val _sql: String = "SELECT * FROM rules ORDER BY userOrder"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUserOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfDomains: Int = getColumnIndexOrThrow(_stmt, "domains")
        val _columnIndexOfIP: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfSourcePort: Int = getColumnIndexOrThrow(_stmt, "sourcePort")
        val _columnIndexOfNetwork: Int = getColumnIndexOrThrow(_stmt, "network")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfAttrs: Int = getColumnIndexOrThrow(_stmt, "attrs")
        val _columnIndexOfOutbound: Int = getColumnIndexOrThrow(_stmt, "outbound")
        val _columnIndexOfReverse: Int = getColumnIndexOrThrow(_stmt, "reverse")
        val _columnIndexOfRedirect: Int = getColumnIndexOrThrow(_stmt, "redirect")
        val _columnIndexOfPackages: Int = getColumnIndexOrThrow(_stmt, "packages")
        val _columnIndexOfSsid: Int = getColumnIndexOrThrow(_stmt, "ssid")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUserOrder: Long
          _tmpUserOrder = _stmt.getLong(_columnIndexOfUserOrder)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpDomains: String
          _tmpDomains = _stmt.getText(_columnIndexOfDomains)
          val _tmpIp: String
          _tmpIp = _stmt.getText(_columnIndexOfIP)
          val _tmpPort: String
          _tmpPort = _stmt.getText(_columnIndexOfPort)
          val _tmpSourcePort: String
          _tmpSourcePort = _stmt.getText(_columnIndexOfSourcePort)
          val _tmpNetwork: String
          _tmpNetwork = _stmt.getText(_columnIndexOfNetwork)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpAttrs: String
          _tmpAttrs = _stmt.getText(_columnIndexOfAttrs)
          val _tmpOutbound: Long
          _tmpOutbound = _stmt.getLong(_columnIndexOfOutbound)
          val _tmpReverse: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReverse).toInt()
          _tmpReverse = _tmp_1 != 0
          val _tmpRedirect: String
          _tmpRedirect = _stmt.getText(_columnIndexOfRedirect)
          val _tmpPackages: String
          _tmpPackages = _stmt.getText(_columnIndexOfPackages)
          val _tmp_2: List<String>
          _tmp_2 = ListConverter.toList(_tmpPackages)
          val _tmpSsid: String
          _tmpSsid = _stmt.getText(_columnIndexOfSsid)
          val _tmpNetworkType: String
          _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
          val _tmp_3: Set<String>
          _tmp_3 = StringCollectionConverter.toSet(_tmpNetworkType)
          _item =
              RuleEntity(_tmpId,_tmpName,_tmpUserOrder,_tmpEnabled,_tmpDomains,_tmpIp,_tmpPort,_tmpSourcePort,_tmpNetwork,_tmpSource,_tmpProtocol,_tmpAttrs,_tmpOutbound,_tmpReverse,_tmpRedirect,_tmp_2,_tmpSsid,_tmp_3)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the rules whose enabled flag equals the argument, in userOrder order; passing
   * false lists the disabled ones.
   */
  public override fun enabledRules(enabled: Boolean): List<RuleEntity> {
    val _sql: String = "SELECT * FROM rules WHERE enabled = ? ORDER BY userOrder"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are numbered from 1, so the single ? is bound at index 1.
        var _argIndex: Int = 1
        // The Boolean is bound as 1 or 0, the same encoding the row mapping below turns back into
        // a Boolean. Because _tmp is taken here, the per-row temporaries start at _tmp_1.
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUserOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfDomains: Int = getColumnIndexOrThrow(_stmt, "domains")
        val _columnIndexOfIP: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfSourcePort: Int = getColumnIndexOrThrow(_stmt, "sourcePort")
        val _columnIndexOfNetwork: Int = getColumnIndexOrThrow(_stmt, "network")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfAttrs: Int = getColumnIndexOrThrow(_stmt, "attrs")
        val _columnIndexOfOutbound: Int = getColumnIndexOrThrow(_stmt, "outbound")
        val _columnIndexOfReverse: Int = getColumnIndexOrThrow(_stmt, "reverse")
        val _columnIndexOfRedirect: Int = getColumnIndexOrThrow(_stmt, "redirect")
        val _columnIndexOfPackages: Int = getColumnIndexOrThrow(_stmt, "packages")
        val _columnIndexOfSsid: Int = getColumnIndexOrThrow(_stmt, "ssid")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUserOrder: Long
          _tmpUserOrder = _stmt.getLong(_columnIndexOfUserOrder)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpDomains: String
          _tmpDomains = _stmt.getText(_columnIndexOfDomains)
          val _tmpIp: String
          _tmpIp = _stmt.getText(_columnIndexOfIP)
          val _tmpPort: String
          _tmpPort = _stmt.getText(_columnIndexOfPort)
          val _tmpSourcePort: String
          _tmpSourcePort = _stmt.getText(_columnIndexOfSourcePort)
          val _tmpNetwork: String
          _tmpNetwork = _stmt.getText(_columnIndexOfNetwork)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpAttrs: String
          _tmpAttrs = _stmt.getText(_columnIndexOfAttrs)
          val _tmpOutbound: Long
          _tmpOutbound = _stmt.getLong(_columnIndexOfOutbound)
          val _tmpReverse: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReverse).toInt()
          _tmpReverse = _tmp_2 != 0
          val _tmpRedirect: String
          _tmpRedirect = _stmt.getText(_columnIndexOfRedirect)
          val _tmpPackages: String
          _tmpPackages = _stmt.getText(_columnIndexOfPackages)
          val _tmp_3: List<String>
          _tmp_3 = ListConverter.toList(_tmpPackages)
          val _tmpSsid: String
          _tmpSsid = _stmt.getText(_columnIndexOfSsid)
          val _tmpNetworkType: String
          _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
          val _tmp_4: Set<String>
          _tmp_4 = StringCollectionConverter.toSet(_tmpNetworkType)
          _item =
              RuleEntity(_tmpId,_tmpName,_tmpUserOrder,_tmpEnabled,_tmpDomains,_tmpIp,_tmpPort,_tmpSourcePort,_tmpNetwork,_tmpSource,_tmpProtocol,_tmpAttrs,_tmpOutbound,_tmpReverse,_tmpRedirect,_tmp_3,_tmpSsid,_tmp_4)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the userOrder one past the largest stored, for placing a new rule last; for stored
   * orders 1, 4 and 9 it returns 10. On an empty table MAX is NULL and NULL + 1 stays NULL, so the
   * result is null and the caller must choose a starting value.
   */
  public override fun nextOrder(): Long? {
    val _sql: String = "SELECT MAX(userOrder) + 1 FROM rules"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // The query selects a single unnamed expression, so it is read by position 0 rather
            // than by name.
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a rule by id and returns null when no row has that id; only the first row is read,
   * even if more rows matched.
   */
  public override fun getById(ruleId: Long): RuleEntity? {
    val _sql: String = "SELECT * FROM rules WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter rather than pasted into the SQL, so one prepared text
        // serves every id.
        _stmt.bindLong(_argIndex, ruleId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUserOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfDomains: Int = getColumnIndexOrThrow(_stmt, "domains")
        val _columnIndexOfIP: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfSourcePort: Int = getColumnIndexOrThrow(_stmt, "sourcePort")
        val _columnIndexOfNetwork: Int = getColumnIndexOrThrow(_stmt, "network")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfAttrs: Int = getColumnIndexOrThrow(_stmt, "attrs")
        val _columnIndexOfOutbound: Int = getColumnIndexOrThrow(_stmt, "outbound")
        val _columnIndexOfReverse: Int = getColumnIndexOrThrow(_stmt, "reverse")
        val _columnIndexOfRedirect: Int = getColumnIndexOrThrow(_stmt, "redirect")
        val _columnIndexOfPackages: Int = getColumnIndexOrThrow(_stmt, "packages")
        val _columnIndexOfSsid: Int = getColumnIndexOrThrow(_stmt, "ssid")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
        val _result: RuleEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUserOrder: Long
          _tmpUserOrder = _stmt.getLong(_columnIndexOfUserOrder)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpDomains: String
          _tmpDomains = _stmt.getText(_columnIndexOfDomains)
          val _tmpIp: String
          _tmpIp = _stmt.getText(_columnIndexOfIP)
          val _tmpPort: String
          _tmpPort = _stmt.getText(_columnIndexOfPort)
          val _tmpSourcePort: String
          _tmpSourcePort = _stmt.getText(_columnIndexOfSourcePort)
          val _tmpNetwork: String
          _tmpNetwork = _stmt.getText(_columnIndexOfNetwork)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpAttrs: String
          _tmpAttrs = _stmt.getText(_columnIndexOfAttrs)
          val _tmpOutbound: Long
          _tmpOutbound = _stmt.getLong(_columnIndexOfOutbound)
          val _tmpReverse: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReverse).toInt()
          _tmpReverse = _tmp_1 != 0
          val _tmpRedirect: String
          _tmpRedirect = _stmt.getText(_columnIndexOfRedirect)
          val _tmpPackages: String
          _tmpPackages = _stmt.getText(_columnIndexOfPackages)
          val _tmp_2: List<String>
          _tmp_2 = ListConverter.toList(_tmpPackages)
          val _tmpSsid: String
          _tmpSsid = _stmt.getText(_columnIndexOfSsid)
          val _tmpNetworkType: String
          _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
          val _tmp_3: Set<String>
          _tmp_3 = StringCollectionConverter.toSet(_tmpNetworkType)
          _result =
              RuleEntity(_tmpId,_tmpName,_tmpUserOrder,_tmpEnabled,_tmpDomains,_tmpIp,_tmpPort,_tmpSourcePort,_tmpNetwork,_tmpSource,_tmpProtocol,_tmpAttrs,_tmpOutbound,_tmpReverse,_tmpRedirect,_tmp_2,_tmpSsid,_tmp_3)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id and returns how many rows the statement changed, so 0 means no
   * row had that id.
   */
  public override fun deleteById(ruleId: Long): Int {
    val _sql: String = "DELETE FROM rules WHERE id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ruleId)
        _stmt.step()
        // The count reflects only the most recent statement on this connection, so it has to be
        // read right after step() and before anything else runs.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row but keeps the table; it runs in a write transaction and returns nothing, so
   * the number of rows removed is not reported.
   */
  public override fun reset(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rules"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets enabled on every row with no WHERE clause, so enabled and disabled rules alike take the
   * new value, and every other column stays as it was.
   */
  public override fun enableAll(enabled: Boolean): Unit = performBlocking(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE rules SET enabled = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      // An UPDATE produces no result rows, so a single step() runs the whole statement.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that this class needs no type converters supplied from outside; ListConverter and
   * StringCollectionConverter are called directly by name in the read methods.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
