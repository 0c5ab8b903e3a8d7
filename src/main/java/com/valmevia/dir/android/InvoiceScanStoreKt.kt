/*
 * Takes an image chosen by URI, checks it against fixed size limits, downsamples and straightens
 * it, then re-encodes it as JPEG. The raw bytes are read once with a byte cap and reused for three
 * passes: a header-only size probe, a sampled pixel decode and an EXIF orientation read. The
 * bitmap is rotated or mirrored into a second bitmap if needed, then compressed, and both bitmaps
 * are recycled. The original bytes and the JPEG go to `InvoiceScanStore.add`, whose JSON result is
 * returned.
 */
package com.valmevia.dir.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

//
// Scan intake — every input bound is checked before the full pixel decode runs, so a hostile
// image can't exhaust memory.
//

/// Hard intake bounds. The dimension and pixel-area checks in `importScanImage` run BEFORE the full
/// `BitmapFactory.decodeByteArray` touches real pixel data, so a "bomb" file (tiny on disk, huge when
/// decoded) is rejected without ever allocating its full decoded size.
internal object ScanIntakeBounds {
    /// 12 MiB — max raw file size accepted; reading stops with an error once it is exceeded.
    const val MAX_INPUT_BYTES: Int = 12 * 1024 * 1024

    /// 100 px — dimension floor (width and height both).
    const val MIN_DIMENSION_PX: Int = 100

    /// 20000 px — decompression/bomb ceiling (width and height both; rejection happens BEFORE
    /// decoding real pixels via a `BitmapFactory.Options.inJustDecodeBounds` probe).
    const val MAX_DIMENSION_PX: Int = 20_000

    /// 50,000,000 px — total pixel-area cap, checked in addition to the per-axis ceilings above.
    const val MAX_PIXELS: Long = 50_000_000L

    /// 4 MiB — cap on the processed (re-encoded JPEG) payload.
    const val MAX_PROCESSED_BYTES: Int = 4 * 1024 * 1024
}

/**
 * Reads the stream in 8 KiB chunks. A total of exactly `limit` bytes is accepted. The chunk that
 * would go past the limit is never written to the buffer, so memory stays near `limit`. An empty
 * stream returns an empty array.
 */
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val buffer = java.io.ByteArrayOutputStream()
    val chunk = ByteArray(8192)
    while (true) {
        val read = read(chunk)
        if (read < 0) break
        // The check runs before each write, so the first chunk that crosses the limit throws
        // instead of being stored.
        if (buffer.size() + read > limit) {
            throw IllegalArgumentException("Datoteka je prevelika.")
        }
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}

/// Bounds-checks, decodes, and re-encodes a gallery/camera scan image. Runs off the main thread
/// since decoding can be slow for real-world photos.
///
/// An image is an untrusted decode/parse input, so every bound is checked BEFORE any full pixel
/// decode runs (see `ScanIntakeBounds`'s doc comment).
suspend fun importScanImage(context: Context, uri: Uri, store: InvoiceScanStore): JSONObject =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver

        // (a) File size — the stream is read with a hard byte limit.
        val rawBytes = resolver.openInputStream(uri)?.use { input ->
            input.readBytesBounded(ScanIntakeBounds.MAX_INPUT_BYTES)
        } ?: throw IllegalStateException("Slike ni mogoče prebrati.")

        // (b) Dimensions + pixel-area probe — `inJustDecodeBounds = true` reads the image header
        // WITHOUT allocating/decoding any real pixel data at all, so a decompression-bomb image is
        // rejected here, before `decodeByteArray` below ever runs.
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The return value is ignored because a bounds-only decode yields no bitmap. The size
        // comes back through `outWidth` and `outHeight`, which are -1 when the header can't be
        // parsed, so empty or non-image bytes fail the range check below.
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, boundsOptions)
        val width = boundsOptions.outWidth
        val height = boundsOptions.outHeight
        val validDimensions = width in ScanIntakeBounds.MIN_DIMENSION_PX..ScanIntakeBounds.MAX_DIMENSION_PX &&
            height in ScanIntakeBounds.MIN_DIMENSION_PX..ScanIntakeBounds.MAX_DIMENSION_PX &&
            width.toLong() * height <= ScanIntakeBounds.MAX_PIXELS
        if (!validDimensions) {
            throw IllegalArgumentException("Izberite čitljivo sliko računa (največ 50 milijonov slikovnih pik).")
        }

        // Pick a power-of-two `inSampleSize` so the decoded bitmap stays at or under 2048 px on its
        // longest side; the result is re-encoded below at this decoded size.
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Traced for a 6000 × 4000 image: 6000 > 2048 gives 2, 3000 > 2048 gives 4, and 1500
            // stops the loop. The decode is then roughly 1500 × 1000.
            while (maxOf(boundsOptions.outWidth, boundsOptions.outHeight) / inSampleSize > 2048) {
                inSampleSize *= 2
            }
        }
        val decoded = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, decodeOptions)
            ?: throw IllegalStateException("Slika ni podprta.")

        // If the EXIF data is missing or unreadable, this falls back to normal orientation, so the
        // pixels are left as decoded.
        val exifOrientation = runCatching {
            ExifInterface(rawBytes.inputStream()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        // (c) EXIF orientation is read from the original bytes and applied to the pixels; the
        // re-encoded JPEG below carries no EXIF metadata.
        val rotation = Matrix()
        when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotation.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotation.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotation.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotation.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> rotation.setScale(1f, -1f)
            // Transpose is a 90° turn followed by a horizontal mirror. `postScale` applies the
            // mirror after the rotation already set in the matrix.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                rotation.setRotate(90f)
                rotation.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                rotation.setRotate(-90f)
                rotation.postScale(-1f, 1f)
            }
        }
        // Orientation values 2 through 8 are exactly the cases the `when` above handles. Normal,
        // undefined or unknown values skip the copy and keep the decoded bitmap.
        val oriented = if (exifOrientation in
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL..ExifInterface.ORIENTATION_ROTATE_270
        ) {
            // Passing `true` turns on filtering for the transform. A 90° or 270° turn swaps width
            // and height.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, rotation, true)
        } else {
            decoded
        }

        val recompressed = try {
            val output = java.io.ByteArrayOutputStream()
            // A failed `compress` makes `require` throw IllegalArgumentException. That error still
            // passes through the `finally` below.
            require(oriented.compress(Bitmap.CompressFormat.JPEG, 90, output))
            // (d) Processed-payload ceiling, measured as the full re-encoded JPEG byte length.
            if (output.size() > ScanIntakeBounds.MAX_PROCESSED_BYTES) {
                throw IllegalArgumentException("Obdelana slika je prevelika. Izberite manjšo sliko.")
            }
            output.toByteArray()
        } finally {
            // The identity check keeps a shared bitmap from being recycled twice. Both recycles
            // run even when compression or the size check throws.
            if (oriented !== decoded) oriented.recycle()
            decoded.recycle()
        }

        // The unmodified original bytes are passed along with the re-encoded JPEG.
        return@withContext store.add(rawBytes, recompressed)
    }
