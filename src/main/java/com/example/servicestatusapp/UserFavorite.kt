package com.example.servicestatusapp

/**
 * Holds only a service id, so equality and hashing compare that id alone.
 */
data class UserFavorite(
    val serviceId: String
)
