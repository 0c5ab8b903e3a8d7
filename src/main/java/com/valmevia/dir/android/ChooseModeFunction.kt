/*
 * Adapts DirViewModel.chooseMode to a one-argument function, forwarding each mode unchanged.
 */
package com.valmevia.dir.android

class ChooseModeFunction(private val viewModel: DirViewModel) : Function1<OperatingMode, Unit> {
    override fun invoke(mode: OperatingMode) {
        viewModel.chooseMode(mode)
    }
}
