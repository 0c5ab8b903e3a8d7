/*
 * Turns the view model's bank reconciliation run into a no-argument function value.
 */
package com.valmevia.dir.android

internal class RunBankReconciliationAction(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.runBankReconciliation()
    }
}
