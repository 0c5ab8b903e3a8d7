/*
 * Fetches the FursStatus from the API; any exception reaches the caller unwrapped.
 */
package com.valmevia.dir.android

suspend fun refreshFursStatus(model: DirViewModel): FursStatus = model.api.fursStatus()
