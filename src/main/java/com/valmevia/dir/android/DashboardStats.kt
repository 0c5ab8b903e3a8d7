package com.valmevia.dir.android

/** Aggregate counts and totals for the dashboard. */
data class DashboardStats(
    val partners: Int = 0,
    val issued: Int = 0,
    val billedCents: Long = 0,
    val openCents: Long = 0,
)
