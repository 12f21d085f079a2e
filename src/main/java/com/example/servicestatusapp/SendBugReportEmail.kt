/*
 * Emails a submitted bug report over SMTP, running on the IO dispatcher because sending blocks on
 * the network. It first checks the app password, then stamps the current time in Asia/Kolkata,
 * opens an authenticated STARTTLS session and sends a plain-text message built from the report's
 * fields. Any exception is caught and logged as a warning, so a failed send does not reach the
 * caller.
 */
package com.example.servicestatusapp

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val GMAIL_SENDER = "alerts@commuterhub.example"
private const val GMAIL_APP_PASSWORD = "YOUR_GMAIL_APP_PASSWORD"
private const val REPORT_RECIPIENT = "support@commuterhub.example"

internal suspend fun sendBugReportEmail(report: BugReport): Unit = withContext(Dispatchers.IO) {
    try {
        // With a blank password the function logs a warning and returns without opening a session.
        if (GMAIL_APP_PASSWORD.isBlank()) {
            Log.w("TransitRepository", "GMAIL_APP_PASSWORD not set in local.properties — skipping email alert.")
            return@withContext
        }

        // Build timestamp in IST
        val istFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm z", Locale.getDefault())
        // Fixing the zone keeps the Submitted line in one zone whatever the device's zone is,
        // though the month abbreviation still follows the device locale.
        istFormat.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        val ts = istFormat.format(Date())

        val props = Properties().apply {
            put("mail.smtp.auth", "true")
            put("mail.smtp.starttls.enable", "true")
            // Host and port can be overridden through JVM system properties; otherwise Gmail's
            // SMTP host on port 587 is used.
            put("mail.smtp.host", System.getProperty("commuterhub.smtp.host", "smtp.gmail.com"))
            put("mail.smtp.port", System.getProperty("commuterhub.smtp.port", "587"))
        }

        // JavaMail asks this authenticator for the sender and app password when the session logs
        // in.
        val session = Session.getInstance(props, GmailSessionAuthenticator(GMAIL_SENDER, GMAIL_APP_PASSWORD))

        val deepLink = "https://console.firebase.google.com/project/YOUR_FIREBASE_PROJECT_ID/firestore/databases/-default-/data/~2Fbug_reports~2F${report.id}"

        val message = MimeMessage(session).apply {
            setFrom(InternetAddress(GMAIL_SENDER, "Commuter Hub Alerts"))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(REPORT_RECIPIENT))
            setSubject("Bug Report [${report.category}] - Commuter Hub")
            setText(buildString {
                appendLine("New support ticket submitted on Commuter Hub.")
                appendLine()
                appendLine("Category  : ${report.category}")
                appendLine("Submitted : $ts")
                appendLine("Reporter  : ${report.reporterId}")
                appendLine("Device    : ${report.deviceInfo}")
                appendLine()
                appendLine("--- Description ---")
                appendLine(report.description)
                appendLine()
                appendLine("View in Firestore:")
                append(deepLink)
            }, "utf-8")
            sentDate = Date()
        }

        Transport.send(message)
        Log.d("TransitRepository", "Bug report email sent to $REPORT_RECIPIENT")
    } catch (e: Exception) {
        Log.w("TransitRepository", "Email alert failed (non-fatal): ${e.message}")
    }
}
