/*
 * Forwards each call unchanged to EventDao, giving the view models one data source; the list flows
 * keep the DAO's split at today and its order.
 */
package com.elvodex.data.repository

import com.elvodex.data.database.EventDao
import com.elvodex.data.model.Event
import kotlinx.coroutines.flow.Flow

class EventRepository(
    private val eventDao: EventDao
) {
    fun getUpcomingEvents(): Flow<List<Event>> = eventDao.getUpcomingEvents()

    fun getPastEvents(): Flow<List<Event>> = eventDao.getPastEvents()

    suspend fun getEventById(id: Long): Event? = eventDao.getEventById(id)

    suspend fun insertEvent(event: Event): Long = eventDao.insertEvent(event)

    suspend fun updateEvent(event: Event) = eventDao.updateEvent(event)

    suspend fun deleteEvent(event: Event) = eventDao.deleteEvent(event)
}
