/*
 * Holds the form's values as one immutable snapshot; defaults describe a new event dated today
 * with the first icon and colour, and isEditMode turns true once a stored event is loaded.
 */
package com.elvodex.ui.viewmodel

import com.elvodex.data.model.EventColor
import com.elvodex.data.model.EventIcon
import java.time.LocalDate

data class AddEditEventUiState(
    val eventId: Long = 0,
    val name: String = "",
    val date: LocalDate = LocalDate.now(),
    val selectedIcon: EventIcon = EventIcon.entries.first(),
    val selectedColor: EventColor = EventColor.entries.first(),
    val pattern: String? = null,
    val reminderEnabled: Boolean = false,
    val tags: List<String> = emptyList(),
    val attachments: List<String> = emptyList(),
    val isEditMode: Boolean = false,
    val errorMessage: String? = null
)
