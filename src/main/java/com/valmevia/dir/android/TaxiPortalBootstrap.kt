/*
 * Groups a list of jobs and a list of rates; either list defaults to empty when a caller leaves it
 * out.
 */
package com.valmevia.dir.android

internal data class TaxiPortalBootstrap(
    val jobs: List<TaxiPortalJob> = emptyList(),
    val rates: List<TaxiPortalRate> = emptyList()
)
