/*
 * Wraps viewModel.discardAbsentReceipt as a no-argument function object for click handlers.
 */
package com.valmevia.dir.android

private class IssuedSummaryDiscardReceipt(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.discardAbsentReceipt()
    }
}
