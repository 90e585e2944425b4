/*
 * Implements the app database for Room. The open delegate creates the four data tables and
 * room_master_table, records schema version 1 with IDENTITY_HASH, and sets up invalidation
 * tracking on each open. It accepts any existing schema as valid. The invalidation tracker and
 * clearAllTables cover the same four tables. Each DAO is built from this database on its first
 * accessor call and then reused; SagerDatabase's proxyDao, groupDao, statsDao and rulesDao getters
 * reach these accessors through instance.
 */
package io.nekohasekai.sagernet.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room database implementation in the generated style: the open delegate creates the schema, and
 * each DAO is built once, on first use.
 */
public class SagerDatabase_Impl : SagerDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls still build a single DAO
   * for this database.
   */
  private val _proxyDao: Lazy<ProxyEntity.Dao> = lazy { ProxyEntity_Dao_Impl(this) }

  private val _groupDao: Lazy<ProxyGroup.Dao> = lazy { ProxyGroup_Dao_Impl(this) }

  private val _statsDao: Lazy<StatsEntity.Dao> = lazy { StatsEntity_Dao_Impl(this) }

  private val _rulesDao: Lazy<RuleEntity.Dao> = lazy { RuleEntity_Dao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1, with IDENTITY_HASH given as both the identity hash and the legacy hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proxy_entities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `userOrder` INTEGER NOT NULL, `naiveBean` BLOB)")
        // The index, itself named groupId, lets lookups by group avoid scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `groupId` ON `proxy_entities` (`groupId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proxy_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userOrder` INTEGER NOT NULL, `ungrouped` INTEGER NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `subscription` BLOB)")
        // uid is the primary key and is not generated, so each app has at most one row. Inserting
        // a uid twice aborts under StatsEntity_Dao_Impl's INSERT OR ABORT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stats` (`uid` INTEGER NOT NULL, `tcpConnections` INTEGER NOT NULL, `udpConnections` INTEGER NOT NULL, `uplink` INTEGER NOT NULL, `downlink` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
        // This column order is the order that RuleEntity declares and RuleEntityAdapters binds.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `userOrder` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `domains` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` TEXT NOT NULL, `sourcePort` TEXT NOT NULL, `network` TEXT NOT NULL, `source` TEXT NOT NULL, `protocol` TEXT NOT NULL, `attrs` TEXT NOT NULL, `outbound` INTEGER NOT NULL, `reverse` INTEGER NOT NULL, `redirect` TEXT NOT NULL, `packages` TEXT NOT NULL, `ssid` TEXT NOT NULL, `networkType` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 holds the identity hash. INSERT OR REPLACE keeps it a single row if the statement
        // runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')")
      }

      // Drops only the four data tables. IF EXISTS keeps this from failing when a table is
      // missing.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `proxy_entities`")
        connection.execSQL("DROP TABLE IF EXISTS `proxy_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `stats`")
        connection.execSQL("DROP TABLE IF EXISTS `rules`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so the invalidation tracker watches the tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * There is one schema version, created by createAllTables above, so there is nothing to
       * compare against.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // This schema has no FTS shadow tables and no views, so both maps stay empty.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "proxy_entities",
        "proxy_groups", "stats", "rules")
  }

  public override fun clearAllTables() {
    // false because none of the tables declares a foreign key.
    super.performClear(false, "proxy_entities", "proxy_groups", "stats", "rules")
  }

  /**
   * Each DAO interface maps to the converter list that its implementation's companion returns.
   * ProxyGroup_Dao_Impl and StatsEntity_Dao_Impl return empty lists.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ProxyEntity.Dao::class, ProxyEntity_Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProxyGroup.Dao::class, ProxyGroup_Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatsEntity.Dao::class, StatsEntity_Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RuleEntity.Dao::class, RuleEntity_Dao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the same lazily built instance on every call.
   */
  public override fun proxyDao(): ProxyEntity.Dao = _proxyDao.value

  public override fun groupDao(): ProxyGroup.Dao = _groupDao.value

  public override fun statsDao(): StatsEntity.Dao = _statsDao.value

  public override fun rulesDao(): RuleEntity.Dao = _rulesDao.value

  private companion object {
    /**
     * createAllTables writes this into room_master_table, and it is also passed to the open
     * delegate. Room compares it with the stored hash when it opens an existing database file.
     */
    const val IDENTITY_HASH: String = "5f3a1c2e9b8d4e7fa1b2c3d4e5f60718"
  }
}
