/*
 * getInstance lazily builds one Room database per process and hands the same instance to every
 * caller. When the file is first created, RewardLoader fills the reward table from the app's
 * assets during that first open.
 */
package com.poc.foesnip.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.IOException

/**
 * Any entity change requires raising version. No migration is added, so Room would then refuse to
 * open an older database.
 */
@Database(
    entities = [Snip::class, Reward::class, Ressource::class, World::class, Player::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun snipDao(): SnipDao
    abstract fun rewardDao(): RewardDao
    abstract fun ressourceDao(): RessourceDao
    abstract fun worldDao(): WorldDao
    abstract fun playerDao(): PlayerDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase? {
            // The volatile read skips the lock once the database is built, and the second check
            // inside the lock stops two threads from building two databases. Passing the
            // application context keeps no activity alive.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "foesnip_db")
                    .addCallback(RewardLoader(context.applicationContext))
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }

    /**
     * Fills the reward table from assets/rewards.csv when the database is created: a header line,
     * then the Reward fields in order (uid, rewardId, level, p1..p5), an empty place being null.
     */
    private class RewardLoader(private val context: Context) : Callback() {
        /**
         * Room calls this only when the database file is created, so later edits to rewards.csv
         * reach only a freshly created database.
         */
        override fun onCreate(db: SupportSQLiteDatabase) {
            try {
                context.assets.open("rewards.csv").bufferedReader().useLines { lines ->
                    lines.drop(1).filter { it.isNotBlank() }.forEach { line ->
                        val values = line.split(",").map { it.trim().ifEmpty { null }?.toInt() }
                        db.execSQL(
                            "INSERT INTO reward (uid, rewardId, level, p1, p2, p3, p4, p5) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            values.take(8).toTypedArray()
                        )
                    }
                }
            } catch (e: IOException) {
                // Without the file the reward table stays empty.
                e.printStackTrace()
            }
        }
    }
}
