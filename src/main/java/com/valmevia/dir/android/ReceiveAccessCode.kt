/*
 * Turns a scanned QR value into a saved access pass, then switches the device to the parking or
 * entry workspace to match the pass kind.
 */
package com.valmevia.dir.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirViewModel.receiveAccessCode(value: String) {
    val token = AccessPassPolicy.tokenFromQr(value)
    if (token == null) return
    // The pass is saved on the IO dispatcher; a missing token or null result ends the call with no
    // workspace or state change.
    val pass = withContext(Dispatchers.IO) {
        offline.saveIncomingAccessPass(
            token = token,
            email = state.session?.email.orEmpty(),
            expectedKind = null,
            enforceCurrentTenant = false
        )
    } ?: return
    val workspace = if (pass.kind == AccessPassKind.Parking) DeviceWorkspace.Park else DeviceWorkspace.Entry
    selectWorkspace(workspace)
    state = state.copy(
        pendingAccessCode = value
    )
}
