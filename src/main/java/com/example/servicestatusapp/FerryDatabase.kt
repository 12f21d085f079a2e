package com.example.servicestatusapp

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Raising this version makes Room drop every table, because fallbackToDestructiveMigration is set
 * below. The callback then runs onCreate again and reseeds the fixed rows.
 */
@Database(
    entities = [Service::class, Report::class, Promotion::class],
    version = 1
)
abstract class FerryDatabase : RoomDatabase() {
    
    abstract fun statusReportDao(): StatusReportDao

    companion object {
        /**
         * Volatile makes a stored instance visible to threads that read it on the fast path
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: FerryDatabase? = null

        fun getDatabase(context: Context): FerryDatabase {
            // Once INSTANCE is set, callers return here without taking the lock.
            return INSTANCE ?: synchronized(this) {
                // The singleton keeps only the application context, so it does not hold an
                // Activity alive.
                val appContext = context.applicationContext
                val instance = Room.databaseBuilder(
                    appContext,
                    FerryDatabase::class.java,
                    "ferry_database"
                )
                // Callback to pre-populate the database
                .addCallback(DatabaseCallback(context))
                .fallbackToDestructiveMigration()
                .build()
                // Storing the instance before returning makes later calls reuse this database.
                INSTANCE = instance
                instance
            }
        }

        // --- Database Pre-population ---
        private class DatabaseCallback(
            private val context: Context
        ) : RoomDatabase.Callback() {

            /**
             * Room calls this only when the database file is first created, or recreated after a
             * destructive migration. Existing installs are never reseeded. The inserts run on a
             * separate IO coroutine, so right after creation the rows may not be there yet. The
             * promotion's expiry is 2_592_000_000 ms, which is 30 × 86,400,000 ms, or 30 days. It
             * is counted from seeding time.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // populate the database in the background.
                CoroutineScope(Dispatchers.IO).launch {
                    // This runs after the database has been opened, so it reuses the stored
                    // singleton. The promotion's serviceId must match the first service's id
                    // string.
                    val statusReportDao = getDatabase(context).statusReportDao()

                    // --- TRANSPORTATION DATA ---

                    // Service 1: Fort Kochi to Vypin RORO Ferry
                    statusReportDao.insertService(Service(
                        id = "fort_kochi_VYPIN",
                        name = "Fort Kochi - Vypin RORO Ferry",
                        type = "Ferry",
                        // Point A Data
                        pointATitle = "Fort Kochi RORO Terminal",
                        pointAId = "place_fort_kochi",
                        pointALatitude = 9.9680,
                        pointALongitude = 76.2410,
                        // Point B Data
                        pointBTitle = "Vypin RORO Terminal",
                        pointBId = "place_VYPIN",
                        pointBLatitude = 9.9805,
                        pointBLongitude = 76.2490,
                        // Other fields
                        timestamp = System.currentTimeMillis(),
                        submittedBy = "system"
                    ))

                    // Service 2: VYPIN to Cherai Bus
                    statusReportDao.insertService(Service(
                        id = "VYPIN_bus_line",
                        name = "VYPIN - Cherai Bus Route",
                        type = "Bus",
                        // Point A Data
                        pointATitle = "VYPIN Bus Terminal",
                        pointAId = "place_VYPIN_bus",
                        pointALatitude = 9.9820,
                        pointALongitude = 76.2505,
                        // Point B Data
                        pointBTitle = "Cherai Beach Terminal",
                        pointBId = "place_cherai",
                        pointBLatitude = 10.1415,
                        pointBLongitude = 76.1785,
                        // Other fields
                        timestamp = System.currentTimeMillis(),
                        submittedBy = "system"
                    ))

                    // Service 3: Kochi Metro (Aluva to Tripunithura)
                    statusReportDao.insertService(Service(
                        id = "kochi_metro_line_1",
                        name = "Kochi Metro Line 1 (Aluva - Tripunithura)",
                        type = "Metro",
                        // Point A Data
                        pointATitle = "Aluva Metro Station",
                        pointAId = "place_aluva_metro",
                        pointALatitude = 10.1090,
                        pointALongitude = 76.3501,
                        // Point B Data
                        pointBTitle = "Tripunithura Terminal",
                        pointBId = "place_tripunithura",
                        pointBLatitude = 9.9520,
                        pointBLongitude = 76.3533,
                        // Other fields
                        timestamp = System.currentTimeMillis(),
                        submittedBy = "system"
                    ))
                    // --- END OF TRANSPORT DATA ---


                    // --- ADVERTISEMENT DATA ---
                    statusReportDao.insertPromotions(listOf(
                        Promotion(
                            id = "seaside_house_ad",
                            name = "Seaside Guest Villa",
                            description = "A popular B&B in Fort Kochi (Rated 9+) Show this screen for 25% off.",
                            discountCode = "SEASIDE25",
                            serviceId = "fort_kochi_VYPIN",
                            pointALatitude = 9.9697,
                            pointALongitude = 76.2443,
                            radius = 500.0,
                            expiryTimestamp = System.currentTimeMillis() + 2_592_000_000 // Expires in 30 days
                        )
                    ))
                }
            }
        }
    }
}
