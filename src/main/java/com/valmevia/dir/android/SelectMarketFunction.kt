/*
 * Adapts DirViewModel.selectMarket to a one-argument function, forwarding each market it receives.
 */
package com.valmevia.dir.android

class SelectMarketFunction(private val viewModel: DirViewModel) : Function1<DirMarket, Unit> {
    override fun invoke(market: DirMarket) {
        viewModel.selectMarket(market)
    }
}
