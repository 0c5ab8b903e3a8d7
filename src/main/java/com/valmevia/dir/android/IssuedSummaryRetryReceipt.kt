/*
 * Wraps viewModel.retryManualReceipt as a no-argument function object for click handlers.
 */
package com.valmevia.dir.android

private class IssuedSummaryRetryReceipt(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryManualReceipt()
    }
}
