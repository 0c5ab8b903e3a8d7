/*
 * Sends ESC/POS data to a bonded Bluetooth thermal printer, either as a receipt built by
 * EscPosReceipt or as rasterized PDF pages. Both print paths check the paper setting and build a
 * byte array on the IO dispatcher. They then pass it to send, which finds the bonded device by
 * address, opens an RFCOMM socket for each copy and streams the bytes. rasterPage turns one
 * rendered page into dithered 1-bit raster commands and appends them to a shared buffer.
 */
package com.valmevia.dir.android

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ThermalPrinter {
    private val serialPortProfile = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so the check passes on those
     * versions.
     */
    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun paired(context: Context): List<PairedThermalPrinter> {
        // Returns an empty list rather than throwing when the permission or the adapter is
        // missing; unnamed devices get a fallback label and the list is sorted case-insensitively
        // by name.
        if (!hasConnectPermission(context)) return emptyList()
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        return adapter.bondedDevices.orEmpty()
            .map { device ->
                PairedThermalPrinter(
                    name = device.name.orEmpty().ifBlank { "Bluetooth tiskalnik" },
                    address = device.address
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    suspend fun print(
        context: Context,
        settings: OutputSettings,
        invoice: Invoice,
        seller: InvoiceSettings,
        verificationUrl: String? = null
    ) = withContext(Dispatchers.IO) {
        // Only the 80 and 58 mm formats are accepted; any other value throws
        // IllegalArgumentException before any bytes are built.
        require(settings.paper == "80" || settings.paper == "58") { "Izberite termalni format 80 mm ali 58 mm." }
        val bytes = EscPosReceipt.invoice(invoice, seller, settings.paper, verificationUrl)
        send(context, settings, bytes)
    }

    suspend fun printPdf(context: Context, settings: OutputSettings, file: File) = withContext(Dispatchers.IO) {
        require(settings.paper == "80" || settings.paper == "58") { "Izberite termalni format 80 mm ali 58 mm." }
        // Rejects a missing or truncated file before PdfRenderer tries to open it.
        require(file.isFile && file.length() > 4L) { "PDF za tisk ni pripravljen." }
        // Raster width in dots; rasterPage sends width / 8 bytes per row, which gives 48 bytes for
        // 384 dots and 72 for 576.
        val widthPixels = if (settings.paper == "58") 384 else 576
        val bytes = ByteArrayOutputStream()
        // Sent once, before all pages, so the raster data starts from the printer's default state.
        bytes.write(byteArrayOf(0x1B, 0x40)) // ESC @
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                require(renderer.pageCount in 1..30) { "PDF ima preveč strani za prenosni tiskalnik." }
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).use { page ->
                        val heightPixels = ((page.height.toDouble() / page.width) * widthPixels).toInt().coerceIn(1, 4096)
                        // The height keeps the page's aspect ratio: a 595 x 842 page at 576 dots
                        // gives 842 / 595 * 576 ≈ 815 rows, clamped to 1..4096.
                        val bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888)
                        try {
                            // PdfRenderer draws only the page content; transparent pixels left in
                            // the bitmap would read as RGB 0 and print black.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            rasterPage(bytes, bitmap)
                        } finally {
                            // Recycled in finally so the pixel memory is released even when
                            // rendering or rasterizing throws.
                            bitmap.recycle()
                        }
                    }
                    bytes.write(byteArrayOf(0x1B, 0x64, 0x03)) // ESC d 3: feed between pages
                }
            }
        }
        bytes.write(byteArrayOf(0x1D, 0x56, 0x41, 0x00)) // GS V A: feed + cut
        send(context, settings, bytes.toByteArray())
    }

    /** Converts the bitmap to 1-bit rows using ordered (Bayer) dithering, in bands of up to 128 rows. */
    internal fun rasterPage(output: ByteArrayOutputStream, bitmap: Bitmap) {
        // Integer division drops any trailing pixels when the width is not a multiple of 8.
        val widthBytes = bitmap.width / 8
        // One buffer sized for the largest band is reused for every band.
        val band = IntArray(bitmap.width * minOf(128, bitmap.height))
        var y = 0
        while (y < bitmap.height) {
            val rows = minOf(128, bitmap.height - y)
            bitmap.getPixels(band, 0, bitmap.width, 0, y, bitmap.width, rows)
            // GS v 0, normal density: width in bytes and height in rows, each low byte first.
            output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, widthBytes.toByte(), (widthBytes shr 8).toByte(), rows.toByte(), (rows shr 8).toByte()))
            var row = 0
            while (row < rows) {
                for (byte in 0 until widthBytes) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val x = byte * 8 + bit
                        val color = band[row * bitmap.width + x]
                        // Integer luma with 299/587/114 weights, in the range 0..255; alpha is
                        // ignored.
                        val luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
                        // The threshold is BAYER * 16 + 8, so it runs from 8 to 248, and using y +
                        // row keeps the 4x4 pattern continuous across bands. Example: luma 100
                        // under cell value 6 meets threshold 104, so the dot is set. Bit 0 maps to
                        // 0x80, the leftmost pixel.
                        if (luma < (BAYER[((y + row) % 4) * 4 + (x % 4)] * 16 + 8)) value = value or (0x80 shr bit)
                    }
                    output.write(value)
                }
                row += 1
            }
            y += rows
        }
    }

    /**
     * 4x4 ordered-dither matrix, read row-major by (row % 4) * 4 + (x % 4).
     */
    private val BAYER = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)

    /**
     * The lint warning is suppressed because send requires hasConnectPermission before any
     * Bluetooth call.
     */
    @SuppressLint("MissingPermission")
    internal fun send(context: Context, settings: OutputSettings, bytes: ByteArray) {
        require(settings.printerAddress.isNotBlank()) { "Najprej izberite seznanjen Bluetooth tiskalnik." }
        require(hasConnectPermission(context)) { "Dovolite dostop do naprav v bližini." }
        // A missing adapter throws IllegalStateException, while the require checks throw
        // IllegalArgumentException.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: error("Ta telefon nima Bluetooth vmesnika.")
        require(adapter.isEnabled) { "Vklopite Bluetooth." }
        val device = adapter.bondedDevices.orEmpty().firstOrNull { it.address == settings.printerAddress }
            ?: error("Izbrani tiskalnik ni več seznanjen. Znova ga izberite v nastavitvah.")
        // Copies are clamped to 1..3, and each copy opens its own socket and resends the whole
        // byte array.
        repeat(settings.copies.coerceIn(1, 3)) {
            val socket = try {
                device.createRfcommSocketToServiceRecord(serialPortProfile).apply {
                    try {
                        connect()
                    } catch (e: IOException) {
                        // Closing after a failed connect stops the socket from leaking before the
                        // insecure fallback is tried.
                        close()
                        throw e
                    }
                }
            } catch (_: IOException) {
                // Fall back to an insecure RFCOMM socket.
                try {
                    device.createInsecureRfcommSocketToServiceRecord(serialPortProfile).apply {
                        try {
                            connect()
                        } catch (e: IOException) {
                            close()
                            throw e
                        }
                    }
                } catch (error: IOException) {
                    // Both connection attempts failed, so the insecure attempt's exception is kept
                    // as the cause.
                    throw IOException("Povezava s tiskalnikom ni uspela. Preverite, ali je vključen in seznanjen.", error)
                }
            }
            // use closes the stream and the socket even when a write throws.
            socket.use {
                it.outputStream.use { output ->
                    var offset = 0
                    val chunk = 512
                    // Writes in 512-byte chunks, with the remainder in the last chunk: 1300 bytes
                    // go as 512, 512 and 276.
                    while (offset < bytes.size) {
                        val count = minOf(chunk, bytes.size - offset)
                        output.write(bytes, offset, count)
                        offset += count
                    }
                    output.flush()
                }
            }
        }
    }
}
