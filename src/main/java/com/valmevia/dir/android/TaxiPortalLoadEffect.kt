/*
 * Bundles the connection flag, context and portal state holders into one object whose suspending
 * invoke runs taxiWorkspaceScreenLoadPortal with them.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TaxiPortalLoadEffect(
    private val connected: Boolean,
    private val portalLoading: MutableState<Boolean>,
    private val portalError: MutableState<String>,
    private val context: Context,
    private val portal: MutableState<TaxiPortalBootstrap>,
    private val selectedJobId: MutableLongState,
    private val selectedRateId: MutableLongState,
) {
    /**
     * The state holders are passed, not their current values, so the load function reads and
     * writes them as they are at call time.
     */
    suspend fun invoke(scope: CoroutineScope) { taxiWorkspaceScreenLoadPortal(connected, portalLoading, portalError, context, portal, selectedJobId, selectedRateId) }
}
