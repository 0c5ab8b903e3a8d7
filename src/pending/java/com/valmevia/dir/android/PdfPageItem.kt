/*
 * Draws one PDF page as a full-width image, rendered asynchronously by a producer, and shows
 * nothing until a bitmap arrives.
 */
package com.valmevia.dir.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun PdfPageItem(file: File, index: Int, failureState: MutableState<String>) {
    // The modification time is a produceState key, so rewriting the same file restarts rendering.
    val cacheKey = file.lastModified()
    // Remembered so recomposition keeps one producer per file, page and failure holder.
    val producer = remember(file, index, failureState) { PdfPageBitmapProducer(file, index, failureState) }
    val bitmap by produceState<Bitmap?>(null, file, cacheKey, index, producer = producer)
    bitmap?.let {
        Image(it.asImageBitmap(), "Stran ${index + 1}", Modifier.fillMaxWidth().padding(bottom = 12.dp))
    }
}
