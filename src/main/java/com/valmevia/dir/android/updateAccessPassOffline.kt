/*
 * Applies a caller's transform to a stored access pass and saves the result.
 */
package com.valmevia.dir.android

internal fun DirViewModel.updateAccessPassOffline(
    pass: AccessPass,
    transform: (AccessPass, Long) -> AccessPass
): AccessPass {
    // Only the argument's token is used, and a missing pass throws IllegalStateException.
    val current = offline.accessPassByToken(pass.token) ?: error("Prepustnica ne obstaja.")
    return offline.saveAccessPass(transform(current, System.currentTimeMillis()))
}
