/*
 * Layers null-aware getters over SharedPreferences: the one-argument getters check contains first,
 * and the PreferenceDataStore overrides fall back to the caller's default through them. Each put
 * applies its edit and then calls fireChanged, which tells every registered listener on the
 * calling thread.
 */
package io.nekohasekai.sagernet.database.preference

import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The configuration store: a PreferenceDataStore over one SharedPreferences file. Reads and writes
 * are thread-safe through SharedPreferences itself; every put tells the registered listeners.
 * The one-argument getters return null for a key that was never written.
 */
class SharedPreferenceDataStore(private val preferences: SharedPreferences) : PreferenceDataStore() {

    /**
     * The set is copy-on-write, so listeners can register or unregister while fireChanged is
     * iterating. Adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<OnPreferenceDataStoreChangeListener>()

    /**
     * getBoolean with a default alone cannot tell a stored false from a missing key. Here a
     * missing key gives null and a stored false gives false.
     */
    fun getBoolean(key: String): Boolean? =
        if (preferences.contains(key)) preferences.getBoolean(key, false) else null

    fun getInt(key: String): Int? = if (preferences.contains(key)) preferences.getInt(key, 0) else null

    fun getLong(key: String): Long? = if (preferences.contains(key)) preferences.getLong(key, 0L) else null

    fun getString(key: String): String? = preferences.getString(key, null)

    override fun getBoolean(key: String, defValue: Boolean): Boolean = getBoolean(key) ?: defValue

    override fun getInt(key: String, defValue: Int): Int = getInt(key) ?: defValue

    override fun getLong(key: String, defValue: Long): Long = getLong(key) ?: defValue

    override fun getFloat(key: String, defValue: Float): Float =
        if (preferences.contains(key)) preferences.getFloat(key, defValue) else defValue

    override fun getString(key: String, defValue: String?): String? = getString(key) ?: defValue

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        preferences.getStringSet(key, defValues)

    override fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
        fireChanged(key)
    }

    override fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
        fireChanged(key)
    }

    override fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
        fireChanged(key)
    }

    override fun putFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
        fireChanged(key)
    }

    /**
     * SharedPreferences treats a null value as removing the key. After that, getString(key)
     * returns null and the two-argument getter returns its default.
     */
    override fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
        fireChanged(key)
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) {
        preferences.edit().putStringSet(key, values).apply()
        fireChanged(key)
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.add(listener)
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.remove(listener)
    }

    private fun fireChanged(key: String) {
        // This runs after apply, which updates the in-memory values at once, so a listener that
        // reads the key sees the new value. An exception from one listener stops the rest and
        // reaches the put caller.
        listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }
    }
}
