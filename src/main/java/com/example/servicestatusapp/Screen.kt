/*
 * A fixed set of three screen values: SPLASH, DASHBOARD and REPORT.
 */
package com.example.servicestatusapp

enum class Screen {
    SPLASH,
    DASHBOARD,
    REPORT
}
