/*
 * Turns the view model's bank mail fetch call into a no-argument function value.
 */
package com.valmevia.dir.android

internal class FetchBankMailAction(
    private val viewModel: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.fetchBankMail()
    }
}
