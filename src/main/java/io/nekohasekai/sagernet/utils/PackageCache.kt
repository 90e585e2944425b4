package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.ktx.app

/** The installed packages and their uids, loaded on first use and again by reload(). */
object PackageCache {

    @Volatile
    private var uids: Map<String, Int>? = null

    /** Loads the packages now unless they are loaded already. */
    fun awaitLoadSync() {
        if (uids == null) reload()
    }

    @Synchronized
    fun reload() {
        uids = app.packageManager.getInstalledApplications(0).associate { it.packageName to it.uid }
    }

    /** The uid of an installed package, or null if it is not installed. */
    fun get(packageName: String): Int? {
        awaitLoadSync()
        return uids!![packageName]
    }
}
