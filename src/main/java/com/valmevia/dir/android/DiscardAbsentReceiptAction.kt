/*
 * Turns the view model's absent receipt discard call into a no-argument function value.
 */
package com.valmevia.dir.android

private class DiscardAbsentReceiptAction(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.discardAbsentReceipt()
    }
}
