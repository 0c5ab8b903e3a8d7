/*
 * Loads a user-picked statement into the statement draft. The file's bytes and display name are
 * read on the IO dispatcher and checked with IntakeContract.statement. Only then are the filename
 * and content states updated and the draft saved through the API, with the period state supplying
 * the statement period.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StatementImport(
    private val api: DirApi,
    private val session: Session,
    private val context: Context,
    private val uri: Uri,
    private val period: MutableState<String>,
    private val filename: MutableState<String>,
    private val content: MutableState<String?>,
) {
    /**
     * Reads the picked statement (non-empty, at most 8 MiB of UTF-8) with its display name and saves it
     * as the statement draft.
     */
    suspend operator fun invoke() {
        val document = withContext(Dispatchers.IO) {
            val xml = context.contentResolver.openInputStream(uri)!!.use { input ->
                val buffer = ByteArrayOutputStream()
                val block = ByteArray(8192)
                // Reads at most one byte past 8 MiB, which is enough to detect an oversized file
                // without buffering all of it.
                while (buffer.size() <= 8 * 1024 * 1024) {
                    // For example, after 8 MiB minus 100 bytes have been read, this read is capped
                    // at 101 bytes.
                    val read = input.read(block, 0, min(block.size, (8 * 1024 * 1024 + 1) - buffer.size()))
                    if (read < 0) break
                    buffer.write(block, 0, read)
                }
                // An empty or oversized file fails here with IllegalArgumentException.
                require(buffer.toByteArray().let { it.isNotEmpty() && it.size <= 8 * 1024 * 1024 })
                // The strict decoder throws on malformed UTF-8 instead of substituting characters.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer.toByteArray())).toString()
            }
            // Falls back to statement.xml when the provider returns no cursor or no row.
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "statement.xml"
            name to xml
        }
        // Validates the statement before the picked file is shown.
        IntakeContract.statement(document.second, document.first, period.value)
        filename.value = document.first
        content.value = document.second
        api.saveIntakeDraft(session, "statement", IntakeContract.statement(document.second, document.first, period.value))
    }
}
