/*
 * The dIR markets. Slovenia is the market in service; the others are those whose languages the
 * portal's documents already carry (hr, pl, de) and are shown as not yet available. The JVM system
 * property dir.portal.host (for example "localhost" or "localhost:8443"), when set, points every
 * market's domain at that host, and documentHosts then holds that host without its port.
 */
package com.valmevia.dir.android

import java.util.Locale

/** Preference key under which DirApi stores the chosen market's country code. */
const val MARKET_KEY = "market_country"

object DirBrand {
    private const val DOMAIN = "dir.example"

    private val domain: String
        get() = System.getProperty("dir.portal.host")?.trim()?.takeIf { it.isNotEmpty() } ?: DOMAIN

    val markets: List<DirMarket>
        get() = listOf(
            DirMarket("SI", "Slovenija", domain, true),
            DirMarket("HR", "Hrvaška", domain, false),
            DirMarket("PL", "Poljska", domain, false),
            DirMarket("DE", "Nemčija", domain, false),
        )

    val defaultMarket: DirMarket get() = markets.first()

    /** Lower-case hosts, without port, that may serve public documents and links. */
    val documentHosts: Set<String>
        get() = markets.map { it.domain.substringBefore(':').lowercase(Locale.ROOT) }.toSet()

    /** A missing, unknown or unavailable stored country code gives the default market. */
    fun initialMarket(stored: String?): DirMarket =
        markets.firstOrNull { it.available && it.countryCode.equals(stored?.trim(), ignoreCase = true) } ?: defaultMarket
}
