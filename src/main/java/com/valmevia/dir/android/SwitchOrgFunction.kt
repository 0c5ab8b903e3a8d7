/*
 * Adapts DirViewModel.switchOrg into a function value that forwards the Long orgId.
 */
package com.valmevia.dir.android

import kotlin.Unit

internal class SwitchOrgFunction(private val viewModel: DirViewModel) : (Long) -> Unit {
    override operator fun invoke(orgId: Long) {
        viewModel.switchOrg(orgId)
    }
}
