/*
 * Room row for the services table, keyed by id: a named, typed service linking two terminals, each
 * with a name, place id and coordinates, plus creation time and creator.
 */
package com.example.servicestatusapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "services")
data class Service(
    @PrimaryKey val id: String,
    val name: String,
    val type: String,
    val terminalAName: String,
    val terminalAPlaceId: String,
    val terminalALat: Double,
    val terminalALng: Double,
    val terminalBName: String,
    val terminalBPlaceId: String,
    val terminalBLat: Double,
    val terminalBLng: Double,
    val createdTimestamp: Long,
    val creatorId: String
)
