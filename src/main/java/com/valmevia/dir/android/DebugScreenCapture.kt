/*
 * Captures the current activity window as a JPEG screenshot. capture sizes a bitmap to the decor
 * view's root and asks copyWindowPixels to fill it through PixelCopy. If that reports failure, it
 * draws the view hierarchy into the bitmap instead, then compresses it and names the file after
 * the surface label. Any exception thrown inside the capture block yields null rather than
 * propagating.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal object DebugScreenCapture {
    private const val JPEG_QUALITY = 88

    suspend fun capture(
        activity: Activity,
        surfaceLabel: String
    ): SupportScreenshot? {
        val root = activity.window.decorView.rootView
        // A view that has not been laid out has zero width or height, and createBitmap rejects
        // that size, so there is nothing to capture.
        if (root.width <= 0 || root.height <= 0) return null
        return runCatching {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            if (!copyWindowPixels(activity, bitmap)) {
                // PixelCopy failed; render the view hierarchy into the bitmap instead
                root.draw(Canvas(bitmap))
            }
            val bytes = ByteArrayOutputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
                output.toByteArray()
            }
            bitmap.recycle()
            SupportScreenshot(
                fileName = "dir-${surfaceLabel.toFileToken()}-${System.currentTimeMillis()}.jpg",
                mimeType = "image/jpeg",
                bytes = bytes
            )
        }.getOrNull()
    }

    /**
     * Suspends until PixelCopy's callback, posted on the main looper, reports back; it returns
     * true only for SUCCESS. The isActive check keeps a cancelled continuation from being resumed.
     */
    private suspend fun copyWindowPixels(activity: Activity, bitmap: Bitmap): Boolean =
        suspendCancellableCoroutine { continuation ->
            PixelCopy.request(
                activity.window,
                bitmap,
                { result -> if (continuation.isActive) continuation.resume(result == PixelCopy.SUCCESS) },
                Handler(Looper.getMainLooper())
            )
        }

    /**
     * "Taxi Ride #2" becomes "taxi-ride-2", and "Vožnja" becomes "vo-nja"; a label such as "!!!"
     * collapses to an empty string and falls back to "screen".
     */
    private fun String.toFileToken(): String =
        lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "screen" }
}
