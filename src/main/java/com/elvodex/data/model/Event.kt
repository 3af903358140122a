/*
 * Defines one row of the events table; id 0 lets Room generate the key on insert, and both lists
 * are stored as JSON text.
 */
package com.elvodex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

@Entity(tableName = "events")
data class Event(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val date: LocalDate,
    val icon: EventIcon,
    val color: EventColor,
    val pattern: String? = null,
    val reminderEnabled: Boolean = false,
    val tags: List<String> = emptyList(),
    val attachments: List<String> = emptyList()
)
