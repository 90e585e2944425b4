package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

/**
 * Told about every key written to a store that it is registered with.
 */
interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
