/*
 * Wraps purchaseScreenRequest as a function object that holds the screen's arguments, so callers
 * supply only the suspend block.
 */
package com.valmevia.dir.android

import kotlinx.coroutines.CoroutineScope

internal class PurchaseRequestRef(
    private val workspace: PurchaseWorkspace,
    private val state: DirState,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
) : (suspend () -> Unit) -> Unit {
    override fun invoke(block: suspend () -> Unit) {
        // Forwards the block unchanged with the held arguments.
        purchaseScreenRequest(workspace, state, scope, api, session, block)
    }
}
