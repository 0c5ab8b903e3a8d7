package com.valmevia.dir.android

/**
 * A taxi rate as the portal's service-admin bootstrap sends it, under the portal's field names.
 */
internal data class TaxiPortalRate(
    val id: Long,
    val name: String,
    val pricingMode: String,
    val fixedCents: Long,
    val baseCents: Long,
    val perMinuteCents: Long,
    val perKmCents: Long,
    val waitingMinuteCents: Long,
    val includedSeconds: Long,
    val includedMeters: Double,
    val minimumCents: Long,
)

// The portal sends no waiting threshold, so the meter's default applies.
internal fun TaxiPortalRate.asMeterTariff(): TaxiTariff = TaxiTariff(
    name = name, pricingMode = pricingMode, fixedCents = fixedCents, baseCents = baseCents,
    perMinuteCents = perMinuteCents, perKilometreCents = perKmCents, waitingPerMinuteCents = waitingMinuteCents,
    includedSeconds = includedSeconds, includedMetres = includedMeters, minimumFareCents = minimumCents,
)
