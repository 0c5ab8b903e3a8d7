/*
 * Stand-in for the phone's camera, a device that Robolectric cannot run: it opens and binds no
 * CameraX camera. While a scanner has it open, show() hands the scanner's analyzer a picture as one
 * camera frame, the way ImageAnalysis would: an ImageProxy whose first plane is the picture's
 * luminance (the Y plane of a YUV_420_888 frame).
 */
package com.valmevia.dir.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import java.nio.ByteBuffer

object PhoneCamera {
    private var analyzer: ImageAnalysis.Analyzer? = null

    /** Starts handing frames to [analyzer]; closing the result stops it. */
    fun open(analyzer: ImageAnalysis.Analyzer): AutoCloseable {
        this.analyzer = analyzer
        return AutoCloseable { if (this.analyzer === analyzer) this.analyzer = null }
    }

    /** One frame showing [picture]; dropped when no scanner is open. */
    fun show(picture: Bitmap) {
        analyzer?.analyze(LuminanceFrame(picture))
    }
}

private class LuminanceFrame(picture: Bitmap) : ImageProxy {
    private val width = picture.width
    private val height = picture.height
    private val luminance = IntArray(width * height).let { pixels ->
        picture.getPixels(pixels, 0, width, 0, 0, width, height)
        ByteBuffer.wrap(ByteArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114).div(1000).toByte() })
    }
    private var crop = Rect(0, 0, width, height)
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)

    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = luminance
    })
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null
}
