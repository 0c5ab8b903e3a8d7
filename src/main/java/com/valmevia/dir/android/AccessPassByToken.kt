/*
 * Looks up an access pass by its token in offline storage.
 */
package com.valmevia.dir.android

private suspend fun DirViewModel.accessPassByToken(token: String): AccessPass? = offline.accessPassByToken(token)
