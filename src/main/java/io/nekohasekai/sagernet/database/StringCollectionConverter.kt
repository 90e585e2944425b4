package io.nekohasekai.sagernet.database

import androidx.room.TypeConverter

/**
 * Stores a set of strings as one comma-separated text; "" is the empty set.
 */
object StringCollectionConverter {
    @TypeConverter
    @JvmStatic
    fun fromSet(set: Collection<String>): String = set.joinToString(",")

    @TypeConverter
    @JvmStatic
    fun toSet(str: String): Set<String> =
        if (str.isBlank()) emptySet() else str.split(",").filter { it.isNotBlank() }.toSet()
}
