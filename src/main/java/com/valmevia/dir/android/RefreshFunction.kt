/*
 * Wraps DirViewModel.refresh as a no-argument function value for callers.
 */
package com.valmevia.dir.android

import kotlin.Unit

internal class RefreshFunction(private val viewModel: DirViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.refresh()
    }
}
