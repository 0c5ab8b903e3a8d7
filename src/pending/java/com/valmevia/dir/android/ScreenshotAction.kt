/*
 * Bundles a context, a scope, the page and tab states and the view model into a no-argument
 * function, so each invocation calls sendScreenshot with them.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ScreenshotAction(
    private val context: Context,
    private val screenshotScope: CoroutineScope,
    private val morePage: MutableState<MorePage?>,
    private val tab: MutableState<Tab>,
    private val vm: DirViewModel,
) : () -> Unit {
    override fun invoke() {
        sendScreenshot(context, screenshotScope, morePage, tab, vm)
    }
}
