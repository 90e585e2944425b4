package io.nekohasekai.sagernet.database

import android.content.Context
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

        @Volatile
        private var bound: Pair<Context, SagerDatabase>? = null

        /** Opened for the running Application (a new one, as in tests, gets its own). */
        val instance: SagerDatabase
            get() {
                val context = app
                bound?.let { if (it.first === context) return it.second }
                return synchronized(this) {
                    bound?.takeIf { it.first === context }?.second ?: Room.databaseBuilder(
                        context, DATABASE_NAME,
                    ) { SagerDatabase_Impl() }.allowMainThreadQueries().build().also {
                        bound?.second?.close()
                        bound = context to it
                    }
                }
            }

        val proxyDao get() = instance.proxyDao()
        val groupDao get() = instance.groupDao()
        val statsDao get() = instance.statsDao()
        val rulesDao get() = instance.rulesDao()
    }
}
