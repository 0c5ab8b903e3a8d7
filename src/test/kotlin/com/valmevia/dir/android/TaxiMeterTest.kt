/*
 * Checks the taxi meter's arithmetic without any Android service. One test covers the fare formula
 * directly. Others feed GPS fixes through TaxiMeterState.withFix and read back waiting time,
 * moving time, distances and the total. The last one saves states with TaxiTripStore and shows
 * that TaxiMeterRuntime.initialise restores a running trip but not one that is already in history.
 */
package com.valmevia.dir.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaxiMeterTest {
    // About 1 m of latitude in degrees, on the meter's 6 371 km earth.
    private val metre = 1 / 111_194.93
    private val start = 1_700_000_000_000L
    private val tracking = TaxiMeterState(stage = TaxiMeterStage.Tracking, sessionId = "trip-1", startedAtMillis = start)

    @Test
    fun fareIsBaseDistanceAndWaitingRoundedUpButNeverBelowMinimum() {
        val tariff = TaxiTariff()
        // 500 m costs less than the 400-cent minimum, so the minimum is charged.
        assertEquals(400L, calculateTaxiFareCents(tariff, 500.0, 90_000, 0))
        assertEquals(300L + 300 + 36, calculateTaxiFareCents(tariff, 2_000.9, 300_999, 61_500))
        // In fixed mode, 250 cents is still raised to the 900-cent minimum, whatever the distance.
        assertEquals(900L, calculateTaxiFareCents(tariff.copy(pricingMode = "fixed", fixedCents = 250, minimumFareCents = 900), 9_000.0, 600_000, 0))
    }

    @Test
    fun slowSegmentsCountAsWaitingAndAddNoBillableDistance() {
        // 50 m in 60 s is 3 km/h, so that minute is waiting. The second before the first fix
        // counts as waiting as well, which gives 61 000 ms.
        val crawled = tracking
            .withFix(46.0, 14.5, 4f, start + 1_000)
            .withFix(46.0 + 50 * metre, 14.5, 4f, start + 61_000)
        // 500 m in 60 s is 30 km/h, so the minute counts as moving. Billable distance is 500 m,
        // while actual distance adds the crawled 50 m. The total is 300 + 75 for the distance + 36
        // for the same 61 s of waiting.
        val driven = crawled.withFix(46.0 + 550 * metre, 14.5, 5f, start + 121_000)
        assertEquals(61_000L, crawled.waitingMillis)
        assertEquals(0.0, crawled.billableDistanceMetres, 0.0)
        assertEquals(61_000L, driven.waitingMillis)
        assertEquals(60_000L, driven.movingMillis)
        assertEquals(500.0, driven.billableDistanceMetres, 0.5)
        assertEquals(550.0, driven.actualDistanceMetres, 0.5)
        assertEquals(300L + 75 + 36, driven.totalCents)
    }

    @Test
    fun implausibleJumpIsDroppedAndTheNextSegmentStartsAtTheLastAcceptedFix() {
        val placed = tracking.withFix(46.0, 14.5, 4f, start + 1_000)
        // A 5 km jump in 10 s at 80 m accuracy is refused, and the very same state object comes
        // back.
        assertSame(placed, placed.withFix(46.0 + 5_000 * metre, 14.5, 80f, start + 11_000))
        // The distance is measured from the last accepted fix (400 m), not from the dropped one.
        val next = placed.withFix(46.0 + 400 * metre, 14.5, 4f, start + 31_000)
        assertEquals(2, next.acceptedFixes)
        assertEquals(400.0, next.billableDistanceMetres, 0.5)
        assertEquals(31_000L, next.elapsedMillis)
    }

    @Test
    fun runningTripIsRestoredFromTheStoreAfterRestart() {
        val context = RuntimeEnvironment.getApplication()
        val store = TaxiTripStore(context)
        val running = tracking.copy(passenger = "Ana", tariff = TaxiTariff(minimumFareCents = 700, waitingThresholdKph = 6f))
            .withFix(46.0, 14.5, 3.5f, start + 1_000)
            .withFix(46.0 + 900 * metre, 14.5, 4f, start + 61_000)
            .copy(portalJobId = 42, portalOrgId = 7, destinationLatitude = 46.05, destinationLongitude = 14.5)
        store.saveActive(running)
        // The runtime is reset first, so the state can only come from the store.
        TaxiMeterRuntime.update(TaxiMeterState())
        TaxiMeterRuntime.initialise(context)
        assertEquals(running, TaxiMeterRuntime.state.value)

        // Once the trip is saved to history, initialise no longer restores it as running.
        store.saveTrip(running.toTrip())
        TaxiMeterRuntime.update(TaxiMeterState())
        TaxiMeterRuntime.initialise(context)
        assertEquals(TaxiMeterStage.Idle, TaxiMeterRuntime.state.value.stage)
        assertEquals(listOf("trip-1"), store.trips().map { it.sessionId })
    }
}
