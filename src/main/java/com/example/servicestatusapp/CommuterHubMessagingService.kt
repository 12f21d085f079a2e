package com.example.servicestatusapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CommuterHubMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCMService", "Refreshed FCM Registration Token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("FCMService", "From: ${remoteMessage.from}")

        // Prefer the notification payload, then the data payload, then a default text.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "Commuter Hub Update"
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "A transit route status was updated."

        Log.d("FCMService", "Message Notification Title: $title, Body: $body")

        sendLocalNotification(title, body)
    }

    private fun sendLocalNotification(title: String, body: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this can run on every message.
        val channelId = "commuter_hub_alerts"

        // Create Android Notification Channel (Required for Android 8.0+)
        notificationManager.createNotificationChannel(
            NotificationChannel(
                channelId,
                "Commuter Hub Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Real-time alerts for status updates on favorited routes."
            }
        )

        // Tap notification opens the MainActivity
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a
            // new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 and later. Every notification gets
        // the same pending intent, so it is not one-shot: each of them still opens the app after
        // another one was tapped.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // The current time cut to Int is the notification id, so each message normally gets its
        // own entry instead of replacing the last one.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
