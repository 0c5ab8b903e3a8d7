/*
 * Resolves a QR token or a licence plate to an offline access pass of the current organisation,
 * and records an error when none matches.
 */
package com.valmevia.dir.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirViewModel.findAccessPass(value: String, ready: (AccessPass?) -> Unit) {
    val token = AccessPassPolicy.tokenFromQr(value)
    val plate = AccessPassPolicy.normalizedPlate(value)
    // Without a session the id is 0, so a pass is kept only if its organisation id is also 0.
    val organisationId = state.session?.org?.id ?: 0L
    val pass = withContext(Dispatchers.IO) { findAccessPassByPlate(token, plate) }?.takeIf { it.organisationId == organisationId }
    if (pass == null) state = state.copy(error = "QR koda oziroma registrska oznaka ni veljavna na tej napravi.")
    ready(pass)
}
