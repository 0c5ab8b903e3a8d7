package com.valmevia.dir.android

/**
 * Failures from the API call come back as a failed Result rather than propagating.
 */
suspend fun DirViewModel.fetchTeam(): Result<List<TeamMember>> =
    runCatching { api.team() }
