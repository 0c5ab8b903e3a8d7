package com.valmevia.dir.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every value and state holder the start request needs, so the request can be handed out
 * as a plain no-argument callback.
 */
internal class TaxiStartRequestFirst(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val entitlement: WorkspaceEntitlement,
    private val connected: Boolean,
    private val state: DirState,
    private val scope: CoroutineScope,
    private val starting: MutableState<Boolean>,
    private val baseFare: MutableState<String>,
    private val perKm: MutableState<String>,
    private val waitingPerMinute: MutableState<String>,
    private val minimumFare: MutableState<String>,
    private val waitingThreshold: MutableState<String>,
    private val taxiStore: TaxiTripStore,
    private val passenger: MutableState<String>,
    private val origin: MutableState<String>,
    private val destination: MutableState<String>,
    private val taxiView: MutableState<TaxiView>,
    private val portalError: MutableState<String>,
    private val portal: MutableState<TaxiPortalBootstrap>,
    private val selectedJobId: MutableLongState,
    private val selectedRateId: MutableLongState,
    private val pendingPermissionStart: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The permission launcher and pendingPermissionStart are passed in together, so the start may
     * go through the permission flow before it finishes.
     */
    override fun invoke() { taxiWorkspaceScreenRequestStart(context, permissionLauncher, entitlement, connected, state, scope, starting, baseFare, perKm, waitingPerMinute, minimumFare, waitingThreshold, taxiStore, passenger, origin, destination, taxiView, portalError, portal, selectedJobId, selectedRateId, pendingPermissionStart) }
}
