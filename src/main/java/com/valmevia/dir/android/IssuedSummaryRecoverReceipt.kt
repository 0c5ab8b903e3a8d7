/*
 * Wraps viewModel.recoverManualReceipt as a no-argument function object for click handlers.
 */
package com.valmevia.dir.android

private class IssuedSummaryRecoverReceipt(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.recoverManualReceipt()
    }
}
