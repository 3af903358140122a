/*
 * Provides one Room database per process for the events table, built lazily on first use; dates
 * and lists go through Converters.
 */
package com.elvodex.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.elvodex.data.model.Event

@Database(entities = [Event::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases; the application context keeps no activity alive.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "events.db"
                ).build().also { instance = it }
            }
        }
    }
}
