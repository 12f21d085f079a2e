/*
 * Defines the app's Room database with four entity tables behind one DAO, plus a process-wide
 * accessor that builds it once and hands back the same instance afterwards. getDatabase checks a
 * volatile field, then checks again under a lock, so concurrent first calls cannot build two
 * databases. The builder attaches a creation callback and a destructive-migration fallback. When
 * Room first creates the database file, the callback starts an IO coroutine that gets the DAO
 * through getDatabase and inserts three seed services and one promotion.
 */
package com.example.servicestatusapp

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Version 1 works together with fallbackToDestructiveMigration: if the version is raised without a
 * matching Migration, Room drops and recreates every table, which fires onCreate again and reseeds
 * the data.
 */
@Database(
    entities = [Service::class, StatusReport::class, Promotion::class, UserFavorite::class],
    version = 1
)
/**
 * Room uses the Converters class to map any entity field types that SQLite cannot store directly.
 */
@TypeConverters(Converters::class)
abstract class FerryDatabase : RoomDatabase() {
    
    /**
     * Room generates the body of this DAO, the only one declared; the seed code uses it to insert
     * both services and promotions.
     */
    abstract fun statusReportDao(): StatusReportDao

    companion object {
        /**
         * Volatile makes an instance written under the lock visible to threads taking the unlocked
         * fast path in getDatabase.
         */
        @Volatile
        private var INSTANCE: FerryDatabase? = null

        /**
         * Callers may pass any Context; only its application context is kept.
         */
        fun getDatabase(context: Context): FerryDatabase {
            // Once built, the instance is returned without locking; the lock is the companion
            // object, so only the first concurrent callers contend.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built the database while this one waited for the lock.
                INSTANCE?.let { return it }
                // The singleton and its callback outlive any single screen, so they hold the
                // application context rather than whatever context the caller passed.
                val appContext = context.applicationContext
                val instance = Room.databaseBuilder(
                    appContext,
                    FerryDatabase::class.java,
                    "ferry_database"
                )
                // Callback to pre-populate the database
                .addCallback(DatabaseCallback(appContext))
                .fallbackToDestructiveMigration()
                .build()
                // Storing the instance before returning means later calls, including the one
                // inside the seed coroutine, reuse it instead of building a second database.
                INSTANCE = instance
                instance
            }
        }

        // --- Database Pre-population ---
        private class DatabaseCallback(
            private val context: Context
        ) : RoomDatabase.Callback() {

            /**
             * Room calls this only when the database file is first created, on the first
             * connection it opens, not on later opens.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // populate the database in the background.
                CoroutineScope(Dispatchers.IO).launch {
                    // The inserts run asynchronously on the IO dispatcher, so a query made right
                    // after first creation can find empty tables. Services are inserted before the
                    // promotion, whose targetServiceId names the first service's id.
                    val statusReportDao = getDatabase(context).statusReportDao()

                    // --- TRANSPORTATION DATA ---

                    // Service 1: Fort Kochi to Vypin RORO Ferry
                    statusReportDao.insertService(Service(
                        id = "fort_kochi_VYPIN",
                        name = "Fort Kochi - Vypin RORO Ferry",
                        type = "Ferry",
                        // Point A Data
                        terminalAName = "Fort Kochi RORO Terminal",
                        terminalAPlaceId = "place_fort_kochi",
                        terminalALat = 9.9680,
                        terminalALng = 76.2410,
                        // Point B Data
                        terminalBName = "Vypin RORO Terminal",
                        terminalBPlaceId = "place_VYPIN",
                        terminalBLat = 9.9805,
                        terminalBLng = 76.2490,
                        // Other fields
                        createdTimestamp = System.currentTimeMillis(),
                        creatorId = "system"
                    ))

                    // Service 2: VYPIN to Cherai Bus
                    statusReportDao.insertService(Service(
                        id = "VYPIN_bus_line",
                        name = "VYPIN - Cherai Bus Route",
                        type = "Bus",
                        // Point A Data
                        terminalAName = "VYPIN Bus Terminal",
                        terminalAPlaceId = "place_VYPIN_bus",
                        terminalALat = 9.9820,
                        terminalALng = 76.2505,
                        // Point B Data
                        terminalBName = "Cherai Beach Terminal",
                        terminalBPlaceId = "place_cherai",
                        terminalBLat = 10.1415,
                        terminalBLng = 76.1785,
                        // Other fields
                        createdTimestamp = System.currentTimeMillis(),
                        creatorId = "system"
                    ))

                    // Service 3: Kochi Metro (Aluva to Tripunithura)
                    statusReportDao.insertService(Service(
                        id = "kochi_metro_line_1",
                        name = "Kochi Metro Line 1 (Aluva - Tripunithura)",
                        type = "Metro",
                        // Point A Data
                        terminalAName = "Aluva Metro Station",
                        terminalAPlaceId = "place_aluva_metro",
                        terminalALat = 10.1090,
                        terminalALng = 76.3501,
                        // Point B Data
                        terminalBName = "Tripunithura Terminal",
                        terminalBPlaceId = "place_tripunithura",
                        terminalBLat = 9.9520,
                        terminalBLng = 76.3533,
                        // Other fields
                        createdTimestamp = System.currentTimeMillis(),
                        creatorId = "system"
                    ))
                    // --- END OF TRANSPORT DATA ---


                    // --- ADVERTISEMENT DATA ---
                    statusReportDao.insertPromotions(listOf(
                        Promotion(
                            id = "seaside_house_ad",
                            businessName = "Seaside Guest Villa",
                            adText = "A popular B&B in Fort Kochi (Rated 9+) Show this screen for 25% off.",
                            couponCode = "SEASIDE25",
                            targetServiceId = "fort_kochi_VYPIN",
                            lat = 9.9697,
                            lng = 76.2443,
                            radiusMeters = 500.0,
                            expiryTimestamp = System.currentTimeMillis() + 2_592_000_000 // Expires in 30 days
                        )
                    ))
                }
            }
        }
    }
}
