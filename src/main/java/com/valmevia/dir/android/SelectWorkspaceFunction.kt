/*
 * Adapts DirViewModel.selectWorkspace into a function value taking the chosen DeviceWorkspace.
 */
package com.valmevia.dir.android

import kotlin.Unit

internal class SelectWorkspaceFunction(private val viewModel: DirViewModel) : (DeviceWorkspace) -> Unit {
    override operator fun invoke(workspace: DeviceWorkspace) {
        viewModel.selectWorkspace(workspace)
    }
}
