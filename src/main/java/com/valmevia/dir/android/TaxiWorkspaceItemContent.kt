/*
 * Lays out the taxi workspace's two cards inside a lazy list item, using a weighted row or a
 * full-width column depending on the tablet flag. Every piece of form data lives in caller-owned
 * state holders. The composable reads their current values as card inputs and writes back through
 * small lambdas, so each edit recomposes both cards from the same source. Trip creation is handed
 * to TaxiStartRequestFirst/Second through a remembered callback that receives the holders themselves rather
 * than snapshots of their values. The tariff card's rate follows the selected job whenever the
 * portal bootstrap knows that job.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Trip setup and tariff cards: side by side on tablets, stacked otherwise.
@Composable
internal fun LazyItemScope.TaxiWorkspaceItemContent(
    tablet: Boolean,
    connected: Boolean,
    selectedJobIdState: MutableLongState,
    selectedRateIdState: MutableLongState,
    passengerState: MutableState<String>,
    originState: MutableState<String>,
    destinationState: MutableState<String>,
    entitlement: WorkspaceEntitlement,
    dirState: DirState,
    context: Context,
    taxiStore: TaxiTripStore,
    taxiViewState: MutableState<TaxiView>,
    baseFareState: MutableState<String>,
    perKmState: MutableState<String>,
    waitingPerMinuteState: MutableState<String>,
    minimumFareState: MutableState<String>,
    waitingThresholdState: MutableState<String>,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    savedTariff: TaxiTariff,
    showTariffState: MutableState<Boolean>,
    portalState: MutableState<TaxiPortalBootstrap>,
    startingState: MutableState<Boolean>,
    portalErrorState: MutableState<String>,
    pendingPermissionStartState: MutableState<Boolean>,
) {
    // Both branches pass identical data and callbacks, and only the container, spacing and each
    // card's modifier differ. A change to either card's wiring must therefore be made in both
    // branches to keep tablet and phone behaviour the same.
    if (tablet) {
        // Modifier.weight below comes from this Row's scope. With weights 1.25 and 0.75, the setup
        // card takes 1.25 / 2.0 = 62.5% of the width left after the 16dp gap, and the tariff card
        // takes the remaining 37.5%.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // canCreate first requires an active entitlement. Offline, nothing more is needed;
            // when connected, the session must also list the service.write capability. A null
            // session gives an empty list via orEmpty and so yields false. Example: active
            // entitlement, connected, capabilities [service.read] gives false.
            TaxiTripSetupCard(
                connected = connected,
                bootstrap = portalState.value,
                selectedJobId = selectedJobIdState.longValue,
                onJobIdChange = { selectedJobIdState.longValue = it },
                selectedRateId = selectedRateIdState.longValue,
                onRateIdChange = { selectedRateIdState.longValue = it },
                passenger = passengerState.value,
                onPassengerChange = { passengerState.value = it },
                origin = originState.value,
                onOriginChange = { originState.value = it },
                destination = destinationState.value,
                onDestinationChange = { destinationState.value = it },
                starting = startingState.value,
                canCreate = entitlement.active && (!connected || dirState.session?.capabilities.orEmpty().contains("service.write")),
                onCreate = remember(
                    context, entitlement, connected, dirState, passengerState, originState, destinationState,
                    taxiStore, taxiViewState, baseFareState, perKmState, waitingPerMinuteState, minimumFareState,
                    waitingThresholdState, scope, selectedJobIdState, selectedRateIdState, permissionLauncher,
                ) {
                    // remember caches this lambda across recompositions and rebuilds it only when
                    // a listed key differs from its previous value, so the card receives the same
                    // callback instance between those changes. TaxiStartRequestFirst runs only when the
                    // card fires onCreate. Because it is given the state holders, any values it
                    // reads are those current at that moment, not at composition.
                    TaxiStartRequestFirst(
                        context = context,
                        permissionLauncher = permissionLauncher,
                        entitlement = entitlement,
                        connected = connected,
                        dirState = dirState,
                        scope = scope,
                        startingState = startingState,
                        baseFareState = baseFareState,
                        perKmState = perKmState,
                        waitingPerMinuteState = waitingPerMinuteState,
                        minimumFareState = minimumFareState,
                        waitingThresholdState = waitingThresholdState,
                        taxiStore = taxiStore,
                        passengerState = passengerState,
                        originState = originState,
                        destinationState = destinationState,
                        taxiViewState = taxiViewState,
                        portalErrorState = portalErrorState,
                        portalState = portalState,
                        selectedJobIdState = selectedJobIdState,
                        selectedRateIdState = selectedRateIdState,
                        pendingPermissionStartState = pendingPermissionStartState,
                    )
                },
                context = context,
                modifier = Modifier.weight(1.25f),
            )
            // The rate passed in is the selected job's rateId when portalState's job list contains
            // that job id; otherwise it falls back to selectedRateIdState. Example: with jobs [id
            // 7 with rateId 3], selecting job 7 gives 3. Selecting job 9, or having an empty job
            // list, uses the separately chosen rate. The toggle callback inverts showTariffState
            // on each call.
            TaxiTariffCard(
                connected = connected,
                bootstrap = portalState.value,
                selectedRateId = portalState.value.jobs.firstOrNull { it.id == selectedJobIdState.longValue }?.rateId ?: selectedRateIdState.longValue,
                savedTariff = savedTariff,
                baseFare = baseFareState.value,
                onBaseFareChange = { baseFareState.value = it },
                perKm = perKmState.value,
                onPerKmChange = { perKmState.value = it },
                waitingPerMinute = waitingPerMinuteState.value,
                onWaitingPerMinuteChange = { waitingPerMinuteState.value = it },
                minimumFare = minimumFareState.value,
                onMinimumFareChange = { minimumFareState.value = it },
                waitingThreshold = waitingThresholdState.value,
                onWaitingThresholdChange = { waitingThresholdState.value = it },
                showTariff = showTariffState.value,
                onToggleShowTariff = { showTariffState.value = !showTariffState.value },
                modifier = Modifier.weight(0.75f),
            )
        }
    } else {
        // In the stacked layout no weights apply. Each card fills the available width with
        // fillMaxWidth, and the two are separated by 14dp.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            // Receives the same inputs and canCreate rule as the tablet setup card; only the
            // modifier differs.
            TaxiTripSetupCard(
                connected = connected,
                bootstrap = portalState.value,
                selectedJobId = selectedJobIdState.longValue,
                onJobIdChange = { selectedJobIdState.longValue = it },
                selectedRateId = selectedRateIdState.longValue,
                onRateIdChange = { selectedRateIdState.longValue = it },
                passenger = passengerState.value,
                onPassengerChange = { passengerState.value = it },
                origin = originState.value,
                onOriginChange = { originState.value = it },
                destination = destinationState.value,
                onDestinationChange = { destinationState.value = it },
                starting = startingState.value,
                canCreate = entitlement.active && (!connected || dirState.session?.capabilities.orEmpty().contains("service.write")),
                onCreate = remember(
                    context, entitlement, connected, dirState, passengerState, originState, destinationState,
                    taxiStore, taxiViewState, baseFareState, perKmState, waitingPerMinuteState, minimumFareState,
                    waitingThresholdState, scope, selectedJobIdState, selectedRateIdState, permissionLauncher,
                ) {
                    // Each branch holds its own remembered lambda. When the tablet flag flips, the
                    // other branch's composition is discarded, so this callback is created afresh
                    // in the branch that becomes active.
                    TaxiStartRequestSecond(
                        context = context,
                        permissionLauncher = permissionLauncher,
                        entitlement = entitlement,
                        connected = connected,
                        dirState = dirState,
                        scope = scope,
                        startingState = startingState,
                        baseFareState = baseFareState,
                        perKmState = perKmState,
                        waitingPerMinuteState = waitingPerMinuteState,
                        minimumFareState = minimumFareState,
                        waitingThresholdState = waitingThresholdState,
                        taxiStore = taxiStore,
                        passengerState = passengerState,
                        originState = originState,
                        destinationState = destinationState,
                        taxiViewState = taxiViewState,
                        portalErrorState = portalErrorState,
                        portalState = portalState,
                        selectedJobIdState = selectedJobIdState,
                        selectedRateIdState = selectedRateIdState,
                        pendingPermissionStartState = pendingPermissionStartState,
                    )
                },
                context = context,
                modifier = Modifier.fillMaxWidth(),
            )
            // The derived rate id is recomputed during composition from portalState.value and
            // selectedJobIdState. Reading both here means a change to either the portal bootstrap
            // or the selected job recomposes this card with the updated rate.
            TaxiTariffCard(
                connected = connected,
                bootstrap = portalState.value,
                selectedRateId = portalState.value.jobs.firstOrNull { it.id == selectedJobIdState.longValue }?.rateId ?: selectedRateIdState.longValue,
                savedTariff = savedTariff,
                baseFare = baseFareState.value,
                onBaseFareChange = { baseFareState.value = it },
                perKm = perKmState.value,
                onPerKmChange = { perKmState.value = it },
                waitingPerMinute = waitingPerMinuteState.value,
                onWaitingPerMinuteChange = { waitingPerMinuteState.value = it },
                minimumFare = minimumFareState.value,
                onMinimumFareChange = { minimumFareState.value = it },
                waitingThreshold = waitingThresholdState.value,
                onWaitingThresholdChange = { waitingThresholdState.value = it },
                showTariff = showTariffState.value,
                onToggleShowTariff = { showTariffState.value = !showTariffState.value },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
