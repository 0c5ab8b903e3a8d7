/*
 * Wraps viewModel.runBankReconciliation as a no-argument function object for click handlers.
 */
package com.valmevia.dir.android

private class IssuedSummaryRunReconciliation(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.runBankReconciliation()
    }
}
