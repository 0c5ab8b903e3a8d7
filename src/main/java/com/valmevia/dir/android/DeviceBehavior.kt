/*
 * How dIR uses the phone's screen: keeping it on while the app is open, and the floating dIR
 * button drawn over other apps (it can be moved; a tap opens dIR, a long press closes it).
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

object DeviceBehavior {
    private var overlay: View? = null

    fun canOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Shows or removes the floating button; false when Android does not allow it. */
    fun setOverlay(context: Context, enabled: Boolean): Boolean {
        val app = context.applicationContext
        val windows = app.getSystemService(WindowManager::class.java) ?: return false
        overlay?.let { runCatching { windows.removeView(it) } }
        overlay = null
        if (!enabled) return true
        if (!canOverlay(app)) return false
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START; y = 200 }
        val button = ImageView(app).apply {
            setImageResource(R.drawable.dir_app_icon)
            contentDescription = "dIR"
            setOnClickListener {
                app.packageManager.getLaunchIntentForPackage(app.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    ?.let(app::startActivity)
            }
            setOnLongClickListener { setOverlay(app, false) }
            var startX = 0f
            var startY = 0f
            var moved = false
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { startX = event.rawX - params.x; startY = event.rawY - params.y; moved = false }
                    MotionEvent.ACTION_MOVE -> {
                        moved = moved || Math.abs(event.rawX - startX - params.x) + Math.abs(event.rawY - startY - params.y) > 24
                        if (moved) {
                            view.cancelLongPress()
                            params.x = (event.rawX - startX).toInt()
                            params.y = (event.rawY - startY).toInt()
                            windows.updateViewLayout(view, params)
                        }
                    }
                }
                // A drag is consumed so that letting go after moving does not count as a tap.
                moved
            }
        }
        return runCatching { windows.addView(button, params) }.onSuccess { overlay = button }.isSuccess
    }

    fun setKeepScreenAwake(activity: Activity, enabled: Boolean) {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
