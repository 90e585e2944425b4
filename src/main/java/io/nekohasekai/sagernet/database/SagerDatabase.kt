package io.nekohasekai.sagernet.database

import androidx.room.Room
import androidx.room.RoomDatabase
import io.nekohasekai.sagernet.ktx.app

/**
 * The app's database: profiles, groups, per-app traffic totals and routing rules. Its
 * implementation, SagerDatabase_Impl, is written by hand in Room's generated style.
 */
abstract class SagerDatabase : RoomDatabase() {

    abstract fun proxyDao(): ProxyEntity.Dao
    abstract fun groupDao(): ProxyGroup.Dao
    abstract fun statsDao(): StatsEntity.Dao
    abstract fun rulesDao(): RuleEntity.Dao

    companion object {
        const val DATABASE_NAME = "sager_net.db"

        val instance: SagerDatabase by lazy {
            Room.databaseBuilder(app, DATABASE_NAME) { SagerDatabase_Impl() }
                .allowMainThreadQueries()
                .build()
        }

        val proxyDao get() = instance.proxyDao()
        val groupDao get() = instance.groupDao()
        val statsDao get() = instance.statsDao()
        val rulesDao get() = instance.rulesDao()
    }
}
