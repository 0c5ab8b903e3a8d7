/*
 * Wraps the workspace's portal load in one suspend function that passes the connection flag, the
 * loading and error flags, the portal holder and both selected-id holders to
 * taxiWorkspaceLoadPortal.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Coroutine body that loads the taxi portal for the workspace screen.
private suspend fun CoroutineScope.reloadTaxiPortal(
    connected: Boolean,
    portalLoading: MutableState<Boolean>,
    portalError: MutableState<String?>,
    context: Context,
    portal: MutableState<TaxiPortalBootstrap?>,
    selectedJobId: MutableLongState,
    selectedRateId: MutableLongState,
) {
    // Arguments are positional, and selectedJobId and selectedRateId share a type, so swapping
    // them would still compile.
    taxiWorkspaceLoadPortal(
        connected,
        portalLoading,
        portalError,
        context,
        portal,
        selectedJobId,
        selectedRateId,
    )
}
