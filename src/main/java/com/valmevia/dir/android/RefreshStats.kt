/*
 * Fetches dashboard statistics through the API's dashboard call, without catching exceptions.
 */
package com.valmevia.dir.android

suspend fun refreshStats(model: DirViewModel): DashboardStats = model.api.dashboard()
