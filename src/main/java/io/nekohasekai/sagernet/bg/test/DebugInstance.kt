/*
 * Launch creates a Welletor debug instance from DataStore's pprof server setting, and close
 * releases it.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.bg.AbstractInstance
import io.nekohasekai.sagernet.database.DataStore
import welletor.Welletor

class DebugInstance : AbstractInstance {

    lateinit var instance: welletor.DebugInstance

    override fun launch() {
        instance = Welletor.newDebugInstance(DataStore.pprofServer)
    }

    override fun close() {
        // Skips closing when launch never ran and the lateinit field is unset.
        if (::instance.isInitialized) {
            instance.close()
        }
    }
}
