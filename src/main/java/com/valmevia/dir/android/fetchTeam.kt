package com.valmevia.dir.android

import kotlin.coroutines.cancellation.CancellationException

/**
 * Failures from the API call, except cancellation, come back as a failed Result rather than propagating.
 */
suspend fun DirViewModel.fetchTeam(): Result<List<TeamMember>> =
    runCatching { api.team() }.onFailure { if (it is CancellationException) throw it }
