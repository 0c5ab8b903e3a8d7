/*
 * Adapts DirViewModel.login to a two-argument function, passing username and password straight
 * through.
 */
package com.valmevia.dir.android

class LoginFunction(private val viewModel: DirViewModel) : Function2<String, String, Unit> {
    override fun invoke(username: String, password: String) {
        viewModel.login(username, password)
    }
}
