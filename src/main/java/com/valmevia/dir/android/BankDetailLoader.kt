/*
 * Zero-argument action that asks the view model for one transaction's detail. It passes a
 * BankDetailCallback, which writes the result into the shared state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

/**
 * Requests the detail of a bank transaction and stores the loaded result in [detail].
 */
internal class BankDetailLoader(
    private val vm: DirViewModel,
    private val tx: BankTransaction,
    private val detail: MutableState<BankDetail?>,
) : () -> Unit {
    override fun invoke() {
        vm.loadBankDetail(tx.id, BankDetailCallback(detail))
    }
}
