/*
 * Holds the same set of start-request values as TaxiStartRequestFirst and, when invoked, forwards
 * them in the same order to taxiWorkspaceScreenRequestStart. It therefore produces the same call
 * from a second place in the screen.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * As with the first variant, the MutableState and MutableLongState fields are read when the object
 * is invoked, not when it is built. The Boolean connected, the context, the entitlement and
 * dirState are fixed at construction.
 */
internal class TaxiStartRequestSecond(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val entitlement: WorkspaceEntitlement,
    private val connected: Boolean,
    private val dirState: DirState,
    private val scope: CoroutineScope,
    private val startingState: MutableState<Boolean>,
    private val baseFareState: MutableState<String>,
    private val perKmState: MutableState<String>,
    private val waitingPerMinuteState: MutableState<String>,
    private val minimumFareState: MutableState<String>,
    private val waitingThresholdState: MutableState<String>,
    private val taxiStore: TaxiTripStore,
    private val passengerState: MutableState<String>,
    private val originState: MutableState<String>,
    private val destinationState: MutableState<String>,
    private val taxiViewState: MutableState<TaxiView>,
    private val portalErrorState: MutableState<String>,
    private val portalState: MutableState<TaxiPortalBootstrap>,
    private val selectedJobIdState: MutableLongState,
    private val selectedRateIdState: MutableLongState,
    private val pendingPermissionStartState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order here must match the parameter order of taxiWorkspaceScreenRequestStart;
     * all the String holders share one type, so a swap would still compile.
     */
    override fun invoke() { taxiWorkspaceScreenRequestStart(context, permissionLauncher, entitlement, connected, dirState, scope, startingState, baseFareState, perKmState, waitingPerMinuteState, minimumFareState, waitingThresholdState, taxiStore, passengerState, originState, destinationState, taxiViewState, portalErrorState, portalState, selectedJobIdState, selectedRateIdState, pendingPermissionStartState) }
}
