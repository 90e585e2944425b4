/*
 * Reads and writes per-app traffic rows in the stats table. Insert and update share bindStats for
 * the five columns in order, and the update adapter binds uid once more at placeholder 6 for its
 * WHERE clause. create inserts one row and update changes a list of rows, each inside a write
 * transaction. all reads every row in a read-only call.
 */
package io.nekohasekai.sagernet.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room data-access implementation for the stats table, keyed by uid.
 */
public class StatsEntity_Dao_Impl(
  __db: RoomDatabase,
) : StatsEntity.Dao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStatsEntity: EntityInsertAdapter<StatsEntity>

  private val __updateAdapterOfStatsEntity: EntityDeleteOrUpdateAdapter<StatsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfStatsEntity = object : EntityInsertAdapter<StatsEntity>() {
      // uid is supplied, not generated, so OR ABORT makes inserting an existing uid fail instead
      // of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `stats` (`uid`,`tcpConnections`,`udpConnections`,`uplink`,`downlink`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StatsEntity) {
        bindStats(statement, entity)
      }
    }
    this.__updateAdapterOfStatsEntity = object : EntityDeleteOrUpdateAdapter<StatsEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `stats` SET `uid` = ?,`tcpConnections` = ?,`udpConnections` = ?,`uplink` = ?,`downlink` = ? WHERE `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StatsEntity) {
        bindStats(statement, entity)
        // Placeholder 6 is the WHERE uid. A uid with no row updates nothing.
        statement.bindLong(6, entity.uid.toLong())
      }
    }
  }

  public override fun create(stats: StatsEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfStatsEntity.insert(_connection, stats)
  }

  /**
   * handleMultiple runs the update for each entity in the list within the one transaction. An
   * empty list issues no updates.
   */
  public override fun update(stats: List<StatsEntity>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __updateAdapterOfStatsEntity.handleMultiple(_connection, stats)
    // handleMultiple returns a row count. This Unit becomes the block's result, so the method
    // returns Unit.
    Unit
  }

  public override fun all(): List<StatsEntity> {
    // There is no ORDER BY, so rows come in whatever order SQLite returns them. An empty table
    // gives an empty list.
    val _sql: String = "SELECT * FROM stats"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTcpConnections: Int = getColumnIndexOrThrow(_stmt, "tcpConnections")
        val _columnIndexOfUdpConnections: Int = getColumnIndexOrThrow(_stmt, "udpConnections")
        val _columnIndexOfUplink: Int = getColumnIndexOrThrow(_stmt, "uplink")
        val _columnIndexOfDownlink: Int = getColumnIndexOrThrow(_stmt, "downlink")
        val _result: MutableList<StatsEntity> = mutableListOf()
        while (_stmt.step()) {
          // The counts are stored from Int fields and narrowed back with toInt. uplink and
          // downlink stay Long.
          _result.add(StatsEntity(_stmt.getLong(_columnIndexOfUid).toInt(),
              _stmt.getLong(_columnIndexOfTcpConnections).toInt(),
              _stmt.getLong(_columnIndexOfUdpConnections).toInt(),
              _stmt.getLong(_columnIndexOfUplink), _stmt.getLong(_columnIndexOfDownlink)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun bindStats(statement: SQLiteStatement, entity: StatsEntity) {
    statement.bindLong(1, entity.uid.toLong())
    statement.bindLong(2, entity.tcpConnections.toLong())
    statement.bindLong(3, entity.udpConnections.toLong())
    statement.bindLong(4, entity.uplink)
    statement.bindLong(5, entity.downlink)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
