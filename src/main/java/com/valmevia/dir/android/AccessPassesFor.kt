/*
 * Returns the stored access passes whose organisation id matches the session's organisation.
 */
package com.valmevia.dir.android

internal suspend fun DirViewModel.accessPassesFor(session: Session): List<AccessPass> =
    offline.accessPasses().filter { it.organisationId == session.org.id }
