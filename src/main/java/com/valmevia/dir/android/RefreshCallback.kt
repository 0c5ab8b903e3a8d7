/*
 * Wraps the view model's refresh as a no-argument callback.
 */
package com.valmevia.dir.android

internal class RefreshCallback(
    private val model: DirViewModel,
) : Function0<Unit> {
    override operator fun invoke() = model.refresh()
}
