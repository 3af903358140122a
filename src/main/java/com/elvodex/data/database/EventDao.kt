/*
 * Declares Room's queries on the events table; the two list queries split rows at a date, and the
 * public wrappers pass the current day.
 */
package com.elvodex.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.elvodex.data.model.Event
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
abstract class EventDao {
    /**
     * Events from today's date on, soonest first; today is read when the flow is made.
     */
    fun getUpcomingEvents(): Flow<List<Event>> = getEventsFrom(LocalDate.now())

    /**
     * Strictly before today, newest first, so each event lands in exactly one of the two lists.
     */
    fun getPastEvents(): Flow<List<Event>> = getEventsBefore(LocalDate.now())

    @Query("SELECT * FROM events WHERE date >= :today ORDER BY date ASC")
    protected abstract fun getEventsFrom(today: LocalDate): Flow<List<Event>>

    @Query("SELECT * FROM events WHERE date < :today ORDER BY date DESC")
    protected abstract fun getEventsBefore(today: LocalDate): Flow<List<Event>>

    @Query("SELECT * FROM events WHERE id = :id")
    abstract suspend fun getEventById(id: Long): Event?

    @Insert
    abstract suspend fun insertEvent(event: Event): Long

    /**
     * Update and delete match rows by primary key, so the event passed in needs its stored id.
     */
    @Update
    abstract suspend fun updateEvent(event: Event)

    @Delete
    abstract suspend fun deleteEvent(event: Event)
}
