/*
 * Reads QR codes from CameraX analysis frames by taking only the first image plane as luminance.
 * Any non-blank decoded text is passed to the result callback.
 */
package com.valmevia.dir.android

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap

internal class QrCodeAnalyzer(
    private val result: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
        put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
        // TRY_HARDER spends more time on each frame so that zxing can find codes a quick pass
        // would miss.
        put(DecodeHintType.TRY_HARDER, true)
    }

    /**
     * The frame is closed in finally on every path, including the early return when there is no
     * plane, so CameraX can deliver the next frame.
     */
    override fun analyze(image: ImageProxy) { try {
        val plane = image.planes.firstOrNull() ?: return
        val width = image.width
        val height = image.height
        val bytes = ByteArray(width * height)
        val source = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        // Copy the first plane into a tightly packed buffer, skipping row and pixel padding.
        repeat(height) { row ->
            val rowStart = row * rowStride
            repeat(width) { column -> bytes[row * width + column] = source.get(rowStart + column * pixelStride) }
        }
        val modifiedSource = PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
        // Any decode exception, including zxing's exception when no code is found, becomes null,
        // so a frame without a code is skipped quietly.
        val decoded = runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(modifiedSource)), hints).text }.getOrNull()
        if (!decoded.isNullOrBlank()) result(decoded)
    } finally {
        image.close()
    } }
}
