/*
 * Turns the view model's manual receipt retry call into a no-argument function value.
 */
package com.valmevia.dir.android

private class RetryManualReceiptAction(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryManualReceipt()
    }
}
