/*
 * Builds the scrollable body of the taxi workspace as a lambda that runs inside a
 * BoxWithConstraints, so it can read the available width. The caller owns all form, tariff and
 * portal state and passes it in as Compose state holders. The lambda reads only a few of them to
 * choose which cards appear and hands the rest to the trip controls unchanged. Cards appear in
 * this order: header, entitlement, an optional error, an optional loading row, the controls, a
 * divider, then recent trips.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Returns content instead of composing it directly, because the BoxWithConstraintsScope receiver
 * is what supplies maxWidth. State values are read when the lambda runs, so a change to any of
 * them recomposes this content.
 */
internal fun taxiWorkspaceBody(
    entitlement: WorkspaceEntitlement,
    connected: Boolean,
    selectedJobId: MutableLongState,
    selectedRateId: MutableLongState,
    passenger: MutableState<String>,
    origin: MutableState<String>,
    destination: MutableState<String>,
    state: DirState,
    context: Context,
    taxiStore: TaxiTripStore,
    taxiView: MutableState<TaxiView>,
    baseFare: MutableState<String>,
    perKm: MutableState<String>,
    waitingPerMinute: MutableState<String>,
    minimumFare: MutableState<String>,
    waitingThreshold: MutableState<String>,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    showTariff: MutableState<Boolean>,
    trips: List<TaxiTrip>,
    vm: DirViewModel,
    portalError: MutableState<String>,
    portalLoading: MutableState<Boolean>,
    savedTariff: TaxiTariff,
    portal: MutableState<TaxiPortalBootstrap>,
    starting: MutableState<Boolean>,
    pendingPermissionStart: MutableState<Boolean>
): @Composable BoxWithConstraintsScope.() -> Unit =

    {
        // Wide layout from 840dp upwards.
        val wide: Boolean = maxWidth >= 840.dp
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 18.dp,
                top = 16.dp,
                end = 18.dp,
                bottom = 110.dp
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { TaxiWorkspaceHeader() }
            item { with(TaxiEntitlementItem(entitlement)) { Content() } }
            // A blank message means there is no error to show.
            val portalErrorMessage = portalError.value
            if (portalErrorMessage.isNotBlank()) {
                item { TaxiPortalErrorCard(portalErrorMessage) }
            }
            // Both conditions must hold, so a loading flag set while disconnected shows nothing.
            if (connected && portalLoading.value) {
                item { TaxiPortalLoadingRow() }
            }
            item {
                // The holders themselves are passed, not their values. Writes made inside the
                // controls therefore reach the caller's state and show up here on the next
                // recomposition.
                TaxiWorkspaceItemContent(
                    wide,
                    connected,
                    selectedJobId,
                    selectedRateId,
                    passenger,
                    origin,
                    destination,
                    entitlement,
                    state,
                    context,
                    taxiStore,
                    taxiView,
                    baseFare,
                    perKm,
                    waitingPerMinute,
                    minimumFare,
                    waitingThreshold,
                    scope,
                    permissionLauncher,
                    savedTariff,
                    showTariff,
                    portal,
                    starting,
                    portalError,
                    pendingPermissionStart
                )
            }
            item { TaxiWorkspaceSectionDivider() }
            // An empty list shows neither the header nor any rows, which leaves the divider as the
            // last item.
            if (!trips.isEmpty()) {
                item { TaxiRecentTripsHeader() }
                // Lists at most 30 trips.
                val recent = trips.take(30)
                // Keying rows by trip id keeps each row's state when the order changes. Ids must
                // be unique among the shown trips, because LazyColumn rejects duplicate keys. With
                // 45 trips, only the first 30 in list order appear.
                items(recent, key = { trip -> trip.sessionId }) { trip ->
                    TaxiTripRow(trip, vm)
                }
            }
        }
    }
