/*
 * Room row recording one favorited service, keyed uniquely by serviceId.
 */
package com.example.servicestatusapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_favorites")
data class UserFavorite(
    @PrimaryKey val serviceId: String
)
