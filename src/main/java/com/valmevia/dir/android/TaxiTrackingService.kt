/*
 * The taxi meter's foreground service. START begins location updates for the trip that the
 * workspace saved as active; each fix goes through TaxiMeterState.withFix (implausible segments
 * dropped, slow ones counted as waiting), then TaxiMeterRuntime.update and TaxiTripStore.saveActive,
 * and a portal trip also reports meterUpdate. STOP ends the trip (meterStop for a portal trip, which
 * returns the portal's fare and payment link) and saves it to the history; CANCEL drops it.
 */
package com.valmevia.dir.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.UUID

class TaxiTrackingService : Service(), LocationListener {
    /**
     * The SupervisorJob keeps one failed sync from cancelling the other launches, and onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val store by lazy { TaxiTripStore(this) }
    private val api by lazy { DirApi(this) }
    /**
     * Guards against registering the listener twice when START arrives again during a trip.
     */
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The runtime is initialised on every command, before any branch reads its state.
        TaxiMeterRuntime.initialise(this)
        when (intent?.action) {
            ACTION_STOP -> stop()
            ACTION_CANCEL -> cancel()
            else -> track()
        }
        // START_STICKY can have the system restart the service with a null intent; that falls into
        // track(), which stops unless a trip is still Tracking.
        return START_STICKY
    }

    private fun track() {
        // Without an active trip the service ends before going to the foreground.
        if (TaxiMeterRuntime.state.value.stage != TaxiMeterStage.Tracking) { stopSelf(); return }
        val manager = getSystemService(LocationManager::class.java)
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "dIR Taxi", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL).setContentTitle("dIR Taxi")
            .setContentText("Taksimeter teče").setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
        // Without fine location permission the service stays in the foreground but receives no
        // fixes.
        if (listening || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // GPS fixes are requested every second with no minimum distance and are delivered on the
        // main looper, so state updates run on the main thread.
        manager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper())
        listening = true
    }

    override fun onLocationChanged(location: Location) {
        val current = TaxiMeterRuntime.state.value
        val next = current.withFix(location.latitude, location.longitude,
            if (location.hasAccuracy()) location.accuracy else null, location.time)
        // withFix returns the same instance when it drops a fix, and then nothing is stored or
        // reported.
        if (next === current) return
        TaxiMeterRuntime.update(next)
        store.saveActive(next)
        if (next.portalJobId > 0) scope.launch {
            val synced = runCatching {
                // Time is sent in whole seconds and distance in whole metres, both truncated; for
                // example, 125,900 ms becomes 125 s. Each report carries a new UUID.
                api.taxiMeterUpdate(next.portalJobId, next.elapsedMillis / 1_000, next.actualDistanceMetres.toLong(),
                    next.waitingMillis / 1_000, UUID.randomUUID().toString())
            }
            // The state is read again after the call because the trip may have stopped meanwhile,
            // and a finished trip's status is left untouched.
            val latest = TaxiMeterRuntime.state.value
            if (latest.stage != TaxiMeterStage.Tracking) return@launch
            TaxiMeterRuntime.update(latest.copy(
                portalSyncedAtMillis = if (synced.isSuccess) System.currentTimeMillis() else latest.portalSyncedAtMillis,
                portalSyncStatus = synced.exceptionOrNull()?.message ?: "Sinhronizirano s portalom"))
        }
    }

    private fun stop() {
        val current = TaxiMeterRuntime.state.value
        if (current.stage != TaxiMeterStage.Tracking) { stopSelf(); return }
        // Updates are released first, so no later fix can change the trip after its end time.
        release()
        val stopping = current.copy(stage = TaxiMeterStage.Stopping, endedAtMillis = System.currentTimeMillis())
        // The Stopping stage is what the workspace sees while the portal call is running.
        TaxiMeterRuntime.update(stopping)
        scope.launch {
            var ended = stopping.copy(stage = TaxiMeterStage.Completed, message = "Vožnja je zaključena.")
            if (stopping.portalJobId > 0) {
                val result = runCatching {
                    api.taxiMeterUpdate(stopping.portalJobId, stopping.elapsedMillis / 1_000, stopping.actualDistanceMetres.toLong(),
                        stopping.waitingMillis / 1_000, UUID.randomUUID().toString(), stop = true)
                }
                // On success the portal's fare and payment link are kept; on failure the trip
                // still completes locally with the failure message.
                ended = result.fold(
                    { ended.copy(portalFareCents = it.fareCents, portalPaymentUrl = it.paymentUrl, portalSyncStatus = "Zaključeno na portalu") },
                    { ended.copy(portalSyncStatus = it.message ?: "Portal ni dosegljiv") })
            }
            // The trip goes to the history whether or not the portal call succeeded.
            store.saveTrip(ended.toTrip())
            TaxiMeterRuntime.update(ended)
            stopSelf()
        }
    }

    private fun cancel() {
        release()
        store.clearActive()
        // The active trip is replaced by a fresh default state that carries only the message.
        TaxiMeterRuntime.update(TaxiMeterState(message = "Vožnja je preklicana."))
        stopSelf()
    }

    private fun release() {
        if (listening) getSystemService(LocationManager::class.java)?.removeUpdates(this)
        listening = false
        // Removing the foreground state also removes the meter notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        if (listening) getSystemService(LocationManager::class.java)?.removeUpdates(this)
        // Cancelling the scope abandons any portal report or stop that is still running.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * START has no branch of its own in onStartCommand; it reaches track() through else, as
         * does a missing or unknown action.
         */
        const val ACTION_START = "com.valmevia.dir.android.taxi.START"
        const val ACTION_STOP = "com.valmevia.dir.android.taxi.STOP"
        const val ACTION_CANCEL = "com.valmevia.dir.android.taxi.CANCEL"
        private const val CHANNEL = "dir_taxi_meter"
    }
}
