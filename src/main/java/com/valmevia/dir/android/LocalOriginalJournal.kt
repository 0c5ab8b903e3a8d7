/*
 * Keeps a JSON record per submission UUID in a directory named from a hash of market,
 * organisation, user and email. A record goes from reserve to complete, or to reject and then
 * discardRejected. Every public method holds one lock, and re-entering it through read is allowed.
 */
package com.valmevia.dir.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocalOriginalJournal(context: Context, session: Session, market: String) {
    private val root = File(
        context.noBackupFilesDir,
        "local-original-handoff/${InvoiceScanContract.hash("$market:${session.org.id}:${session.userId}:${session.email}".toByteArray())}",
    ).apply { mkdirs() }

    private fun file(id: String): AtomicFile {
        // Only canonical lowercase UUID text passes, so an uppercase UUID throws
        // IllegalArgumentException and no id can point outside root.
        require(UUID.fromString(id).toString() == id)
        return AtomicFile(File(root, "$id.json"))
    }

    private fun write(file: AtomicFile, value: JSONObject) {
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            file.finishWrite(stream)
        } catch (error: Exception) {
            // The previous contents stay in place when a write fails.
            file.failWrite(stream)
            throw error
        }
    }

    fun installation() = synchronized(lock) {
        val store = AtomicFile(File(root, "installation.json"))
        try {
            JSONObject(store.openRead().use { it.readBytes().decodeToString() }).getString("id")
        } catch (error: FileNotFoundException) {
            // If a file or backup exists but cannot be opened, the error is rethrown so a fresh id
            // never replaces it.
            if (store.baseFile.exists() || File("${store.baseFile.path}.bak").exists()) throw error
            val id = UUID.randomUUID().toString()
            write(store, JSONObject().put("id", id))
            id
        }
    }

    fun read(id: String) = synchronized(lock) {
        val store = file(id)
        try {
            JSONObject(store.openRead().use { it.readBytes().decodeToString() })
        } catch (error: FileNotFoundException) {
            if (store.baseFile.exists() || File("${store.baseFile.path}.bak").exists()) throw error
            // An unknown id reads as an empty record.
            JSONObject()
        }
    }

    fun reserve(id: String, payload: JSONObject): JSONObject = synchronized(lock) {
        val value = read(id)
        // Reserving again before the earlier result is resolved throws IllegalStateException.
        check(!value.has("pending")) { "Najprej preverite prejšnji izid." }
        // The text round-trip copies the payload, so later changes by the caller don't reach what
        // is stored or returned.
        write(file(id), value.put("pending", JSONObject(payload.toString())))
        JSONObject(payload.toString())
    }

    fun reject(id: String, code: String) = synchronized(lock) {
        val value = read(id)
        // With nothing pending, this does nothing.
        if (value.has("pending")) write(file(id), value.put("rejected", code))
    }

    fun discardRejected(id: String) = synchronized(lock) {
        val value = read(id)
        check(value.has("rejected"))
        // Moves the pending payload and its error code into the history, so the id can be reserved
        // again.
        val history = value.optJSONArray("rejected_history") ?: JSONArray()
        write(
            file(id),
            value
                .put("rejected_history", history.put(
                    JSONObject()
                        .put("payload", value.getJSONObject("pending"))
                        .put("error", value.getString("rejected")),
                ))
                .also {
                    it.remove("pending")
                    it.remove("rejected")
                },
        )
    }

    fun complete(id: String, payload: JSONObject, receipt: JSONObject) = synchronized(lock) {
        val value = read(id)
        // Matching is done on the serialized text, so key order must match too.
        check(value.getJSONObject("pending").toString() == payload.toString())
        write(file(id), value.put("accepted", receipt).also {
            it.remove("pending")
            it.remove("rejected")
        })
    }

    companion object {
        /**
         * Shared by all instances, so two journals for one account never interleave writes.
         */
        private val lock = Any()
    }
}
