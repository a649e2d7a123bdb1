/*
 * Keeps one process-wide Room database holding settings and exam slots, and hands out its DAO.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AppSettings::class, ExamSlotEntity::class], version = 1, exportSchema = false)
abstract class TerminkoDatabase : RoomDatabase() {
    abstract fun terminkoDao(): TerminkoDao

    companion object {
        @Volatile
        private var INSTANCE: TerminkoDatabase? = null

        fun getDatabase(context: Context): TerminkoDatabase {
            // Returns the cached instance when set; otherwise builds one under the companion's
            // lock from the application context, so no Activity is held.
            return INSTANCE ?: synchronized(this) {
                // On a schema version change without a migration, the tables are dropped and
                // recreated, losing stored settings and slots.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TerminkoDatabase::class.java,
                    "terminko_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
