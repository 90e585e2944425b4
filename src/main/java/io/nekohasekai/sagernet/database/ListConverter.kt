/*
 * Stores a string list as one comma-joined column value for Room, and also reads a bracketed,
 * quoted list form back.
 */
package io.nekohasekai.sagernet.database

import androidx.room.TypeConverter

class ListConverter {
    companion object {
        @TypeConverter
        @JvmStatic
        fun fromList(list: List<String>): String {
            return if (list.size == 0) "" else list.joinToString(",")
        }


        @TypeConverter
        @JvmStatic
        fun toList(str: String): List<String> {
            // Blank input yields an empty list, so an empty list round-trips instead of becoming
            // one empty item.
            if (str.isBlank()) {
                return emptyList()
            }
            return if (str.startsWith("[") && str.endsWith("]")) {
                str.removePrefix("[").removeSuffix("]").replace(" ", "").replace("\n", "").replace("\"", "").split(",")
            } else {
                str.split(",")
            }
        }
    }
}
