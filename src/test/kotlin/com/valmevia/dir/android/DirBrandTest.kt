/*
 * Checks how DirBrand picks a market from a stored country code, ignoring surrounding spaces and
 * letter case, and falling back to the default market for a missing, empty, unknown or not yet
 * available code. It also checks that the dir.portal.host system property points every market's
 * domain and the document hosts at the given host.
 */
package com.valmevia.dir.android

import org.junit.Assert.assertEquals
import org.junit.Test

class DirBrandTest {
    @Test
    fun marketComesFromTheStoredCountryCode() {
        val slovenia = DirBrand.initialMarket("SI")
        assertEquals("Slovenija", slovenia.countryName)
        assertEquals(slovenia, DirBrand.initialMarket(" si "))
        // No stored code, an unknown one or a market not yet available all give the default.
        listOf(null, "", "XX", "HR").forEach { assertEquals(DirBrand.defaultMarket, DirBrand.initialMarket(it)) }
        assertEquals(slovenia, DirBrand.defaultMarket)
    }

    @Test
    fun portalHostPointsEveryMarketHere() {
        System.setProperty("dir.portal.host", "localhost:8443")
        try {
            assertEquals(setOf("localhost:8443"), DirBrand.markets.map { it.domain }.toSet())
            assertEquals(setOf("localhost"), DirBrand.documentHosts)
        } finally {
            System.clearProperty("dir.portal.host")
        }
        // This runs after the property is cleared, so documentHosts must be worked out again on
        // this read and not kept from the read inside the try.
        assertEquals(setOf("dir.example"), DirBrand.documentHosts)
    }
}
