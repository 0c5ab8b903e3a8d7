/*
 * Turns the view model's manual receipt recovery call into a no-argument function value.
 */
package com.valmevia.dir.android

private class RecoverManualReceiptAction(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.recoverManualReceipt()
    }
}
