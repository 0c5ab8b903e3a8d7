/*
 * Lays out the taxi workspace screen as one scrolling list. TaxiWorkspaceContent picks wide or
 * narrow mode from the available width and hands all its state to taxiWorkspaceItems, which emits
 * the list items in a fixed order: header, entitlement, optional portal error, optional loading
 * indicator, main body, driver location card and, when trips exist, a history header with trip
 * cards. The state holders are passed down as the same objects, so the body writes into state the
 * caller owns.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Needs a BoxWithConstraintsScope receiver because the wide flag comes from its maxWidth; for
 * example, 900dp gives the wide layout and 600dp the narrow one.
 */
@Composable
private fun BoxWithConstraintsScope.TaxiWorkspaceContent(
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
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showTariff: MutableState<Boolean>,
    trips: List<TaxiTrip>,
    vm: DirViewModel,
    portalError: MutableState<String?>,
    portalLoading: MutableState<Boolean>,
    savedTariff: TaxiTariff,
    portal: MutableState<TaxiPortalBootstrap?>,
    starting: MutableState<Boolean>,
    pendingPermissionStart: MutableState<Boolean>,
) {
    // Wide layout from 840dp upwards
    val wide = maxWidth >= 840.dp
    // Items are spaced 14dp apart, and the 110dp bottom padding keeps the last item that far above
    // the list's bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Arguments are positional and must follow the parameter order of taxiWorkspaceItems,
        // which differs from this function's own order, with trips second and vm last. Several
        // parameters share a type (passenger, origin and destination; selectedJobId and
        // selectedRateId), so a swap between them would still compile.
        taxiWorkspaceItems(
            connected,
            trips,
            entitlement,
            portalError,
            portalLoading,
            wide,
            selectedJobId,
            selectedRateId,
            passenger,
            origin,
            destination,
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
            pendingPermissionStart,
            vm,
        )
    }
}

/**
 * Adds the workspace items to the list in display order, so moving a call here moves that item on
 * screen.
 */
private fun LazyListScope.taxiWorkspaceItems(
    connected: Boolean,
    list: List<TaxiTrip>,
    entitlement: WorkspaceEntitlement,
    portalError: MutableState<String?>,
    portalLoading: MutableState<Boolean>,
    wide: Boolean,
    selectedJobId: MutableLongState,
    selectedRateId: MutableLongState,
    passenger: MutableState<String>,
    origin: MutableState<String>,
    destination: MutableState<String>,
    state: DirState,
    context: Context,
    store: TaxiTripStore,
    taxiView: MutableState<TaxiView>,
    baseFare: MutableState<String>,
    perKm: MutableState<String>,
    waitingPerMinute: MutableState<String>,
    minimumFare: MutableState<String>,
    waitingThreshold: MutableState<String>,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    tariff: TaxiTariff,
    showTariff: MutableState<Boolean>,
    portal: MutableState<TaxiPortalBootstrap?>,
    starting: MutableState<Boolean>,
    pendingPermissionStart: MutableState<Boolean>,
    model: DirViewModel,
) {
    item { TaxiWorkspaceHeader() }
    item { TaxiEntitlementSection(entitlement) }
    // The error item exists only while portalError holds a non-null message.
    portalError.value?.let { error -> item { TaxiPortalErrorSection(error) } }
    // Loading is shown only while connected; when disconnected, a set portalLoading flag adds no
    // item.
    if (connected && portalLoading.value) {
        item { TaxiLoadingSection() }
    }
    item {
        TaxiWorkspaceBody(
            wide = wide,
            connected = connected,
            selectedJobId = selectedJobId,
            selectedRateId = selectedRateId,
            passenger = passenger,
            origin = origin,
            destination = destination,
            entitlement = entitlement,
            state = state,
            context = context,
            store = store,
            taxiView = taxiView,
            baseFare = baseFare,
            perKm = perKm,
            waitingPerMinute = waitingPerMinute,
            minimumFare = minimumFare,
            waitingThreshold = waitingThreshold,
            scope = scope,
            launcher = launcher,
            tariff = tariff,
            showTariff = showTariff,
            portal = portal,
            starting = starting,
            portalError = portalError,
            pendingPermissionStart = pendingPermissionStart,
        )
    }
    // The driver location card is added whether or not any trips exist.
    item { DriverLocationCard() }
    // With an empty trip list, neither the history header nor any trip card is added.
    if (list.isNotEmpty()) {
        item { TaxiHistoryHeader() }
        // Only the first 30 trips become cards, so 45 trips give 30 cards. Each card is keyed by
        // sessionId, and a lazy list requires its keys to be unique, so two shown trips with the
        // same sessionId would fail.
        items(
            items = list.take(30),
            key = TaxiTrip::sessionId,
        ) { trip ->
            val action = remember(trip, model) { TaxiTripAction(trip, model) }
            TaxiTripCard(
                trip = trip,
                onClick = action,
            )
        }
    }
}
