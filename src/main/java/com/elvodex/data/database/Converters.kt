package com.elvodex.data.database

import androidx.room.TypeConverter
import java.time.LocalDate
import org.json.JSONArray

/**
 * Dates are stored as epoch days, so SQL compares and orders them as numbers; lists as JSON arrays.
 */
class Converters {
    /**
     * Epoch day 0 is 1970-01-01, so 1970-01-11 is stored as 10.
     */
    @TypeConverter
    fun fromDate(date: LocalDate): Long = date.toEpochDay()

    @TypeConverter
    fun toDate(epochDay: Long): LocalDate = LocalDate.ofEpochDay(epochDay)

    @TypeConverter
    fun fromList(list: List<String>): String = JSONArray(list).toString()

    /**
     * This is the inverse of fromList. Malformed JSON throws JSONException rather than giving an
     * empty list.
     */
    @TypeConverter
    fun toList(json: String): List<String> {
        val array = JSONArray(json)
        return List(array.length()) { array.getString(it) }
    }
}
