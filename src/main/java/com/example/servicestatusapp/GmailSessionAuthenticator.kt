package com.example.servicestatusapp

import javax.mail.Authenticator
import javax.mail.PasswordAuthentication

/** Supplies Gmail credentials to JavaMail when opening an SMTP session. */
internal class GmailSessionAuthenticator(
    private val gmailUser: String,
    private val appPassword: String
) : Authenticator() {
    /**
     * JavaMail calls this when the session needs SMTP login. It returns the same credentials every
     * time.
     */
    override fun getPasswordAuthentication(): PasswordAuthentication =
        PasswordAuthentication(gmailUser, appPassword)
}
