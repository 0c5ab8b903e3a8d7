/*
 * Writes a JSON record, indented two spaces, as UTF-8 to a content URI.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri

import org.json.JSONObject

class ExportRecordAction(private val context: Context,private val uri: Uri,private val record: JSONObject) {
    suspend fun invoke() {

        // A null stream raises IllegalStateException, and use closes an opened one.
        context.contentResolver.openOutputStream(uri)?.use { it.write(record.toString(2).toByteArray(Charsets.UTF_8)) } ?: throw IllegalStateException("Izvoza ni mogoče shraniti.")

    }

}
