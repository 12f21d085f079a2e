package com.example.servicestatusapp

/**
 * Each service joins two terminals, A and B, each with name, place id and coordinates.
 */
data class Service(
    val id: String,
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
