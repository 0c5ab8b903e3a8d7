/*
 * On DisposableEffect disposal, passes false to DeviceBehavior.setKeepScreenAwake for the stored
 * activity unconditionally.
 */
package com.valmevia.dir.android

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenAwakeDisposer(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        DeviceBehavior.setKeepScreenAwake(activity, false)
    }
}
