/*
 * Loading flag and optional error text for the events list screen.
 */
package com.elvodex.ui.viewmodel

data class EventsUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
