/*
 * Runs TaxiTrackingService under Robolectric with simulated GPS. Before each test, a running trip
 * is saved and the in-memory meter is cleared, so the service has to pick up the stored trip.
 * Accepted fixes update both the runtime state and the stored active trip. A stop command moves
 * the trip into history, while a cancel command discards it and leaves the meter idle.
 */
package com.valmevia.dir.android

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaxiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val metre = 1 / 111_194.93
    private val start = 1_700_000_000_000L

    @Before
    fun runningTripSavedBeforeRestart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TaxiTripStore(app).saveActive(TaxiMeterState(stage = TaxiMeterStage.Tracking, sessionId = "t1", passenger = "Ana", startedAtMillis = start))
        TaxiMeterRuntime.update(TaxiMeterState())
    }

    /**
     * Places a 5 m-accurate fix the given number of metres north of the start, timed relative to
     * start. The main looper is then idled so the service's listener runs before the next line.
     */
    private fun fix(metres: Double, at: Long) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.0 + metres * metre; longitude = 14.5; accuracy = 5f; time = at; elapsedRealtimeNanos = (at - start) * 1_000_000 })
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun serviceTurnsFixesIntoTheRestoredMeterDropsImplausibleOnesAndStopSavesTheTrip() {
        val service = Robolectric.buildService(TaxiTrackingService::class.java, Intent(TaxiTrackingService.ACTION_START)).create().startCommand(0, 1)
        fix(0.0, start + 1_000)
        fix(1_000.0, start + 61_000)
        // 99 km in 1 s is dropped, leaving the two earlier fixes.
        fix(100_000.0, start + 62_000)
        assertEquals(2, TaxiMeterRuntime.state.value.acceptedFixes)
        assertEquals(1_000.0, TaxiTripStore(app).active()!!.actualDistanceMetres, 1.0)
        service.withIntent(Intent(TaxiTrackingService.ACTION_STOP)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // The total is 300 + 150 for the 1 000 m driven at 60 km/h + 1 for the single second of
        // waiting before the first fix, rounded up.
        assertEquals(300L + 150 + 1, TaxiTripStore(app).trips().single().totalCents)
        assertNull(TaxiTripStore(app).active())
    }

    @Test
    fun cancelDropsTheRunningTripWithoutHistory() {
        // Cancel is the only command sent, and it must clear the trip saved in setUp without
        // adding it to history.
        Robolectric.buildService(TaxiTrackingService::class.java, Intent(TaxiTrackingService.ACTION_CANCEL)).create().startCommand(0, 1)
        assertNull(TaxiTripStore(app).active())
        assertEquals(0, TaxiTripStore(app).trips().size)
        assertEquals(TaxiMeterStage.Idle, TaxiMeterRuntime.state.value.stage)
    }
}
