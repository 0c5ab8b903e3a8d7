package com.valmevia.dir.android

/**
 * The meter's tariff: amounts in whole cents, per-minute and per-kilometre rates, free seconds and
 * metres, the minimum fare, and the speed below which time is charged as waiting. The defaults are
 * the local tariff that tariffFromJson falls back to.
 */
data class TaxiTariff(
    val name: String = "Lokalna tarifa",
    val pricingMode: String = "distance",
    val fixedCents: Long = 0,
    val baseCents: Long = 300,
    val perMinuteCents: Long = 0,
    val perKilometreCents: Long = 150,
    val waitingPerMinuteCents: Long = 35,
    val includedSeconds: Long = 0,
    val includedMetres: Double = 0.0,
    val minimumFareCents: Long = 400,
    val waitingThresholdKph: Float = 10f,
)
