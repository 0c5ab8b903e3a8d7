/*
 * Wraps viewModel.fetchBankMail as a no-argument function object for click handlers.
 */
package com.valmevia.dir.android

private class IssuedSummaryFetchBankMail(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.fetchBankMail()
    }
}
