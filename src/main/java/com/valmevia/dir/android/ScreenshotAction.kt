/*
 * Bundles a context, a scope, the page and tab states and the view model into a no-argument
 * function, so each invocation calls sendScreenshot with them.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Captures the app's window and sends it to support, named after the open tab or Več page (for
 * example "more-settings"); a failed capture is reported instead.
 */
internal fun sendScreenshot(
    context: Context,
    scope: CoroutineScope,
    morePage: MutableState<MorePage?>,
    tab: MutableState<Tab>,
    vm: DirViewModel,
) {
    val activity = context as? Activity ?: return
    val surface = morePage.value?.takeIf { tab.value == Tab.More }?.let { "more-${it.name.lowercase(Locale.ROOT)}" }
        ?: "tab-${tab.value.name.lowercase(Locale.ROOT)}"
    scope.launch {
        val screenshot = DebugScreenCapture.capture(activity, surface)
        if (screenshot == null) vm.supportScreenshotCaptureFailed() else vm.sendSupportScreenshot(screenshot, surface)
    }
}
