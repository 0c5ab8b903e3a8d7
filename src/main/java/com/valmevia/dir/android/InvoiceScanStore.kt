/*
 * The phone's own store of invoice scans, written from its callers. Each scan keeps the untouched
 * original file, the re-encoded JPEG that importScanImage made from it and one JSON record: id,
 * creation time, the original's SHA-256, the read data, the reviewed flag and every revision
 * (number, time, reviewed, reason, origin, data). The reading settings (consent per mode and a
 * personal key) sit beside them. Everything lives under noBackupFilesDir and never leaves the
 * phone; records are written through AtomicFile so a failed write keeps the previous copy.
 */
package com.valmevia.dir.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class InvoiceScanStore(context: Context) {
    private val root = File(context.noBackupFilesDir, "invoice-scans").apply { mkdirs() }
    private val settings = AtomicFile(File(root, "settings.json"))

    // Only canonical lowercase UUIDs name files, so no id can point outside root.
    private fun file(id: String, suffix: String): File {
        require(UUID.fromString(id).toString() == id) { "Neveljaven zapis računa." }
        return File(root, "$id.$suffix")
    }

    fun image(id: String): File = file(id, "jpg")

    fun original(id: String): File = file(id, "original")

    private fun record(id: String) = AtomicFile(file(id, "json"))

    private fun read(file: AtomicFile): JSONObject? =
        if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists())
            JSONObject(file.openRead().use { it.readBytes().decodeToString() }) else null

    private fun write(file: AtomicFile, value: JSONObject) {
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    fun add(raw: ByteArray, jpeg: ByteArray): JSONObject = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        original(id).writeBytes(raw)
        image(id).writeBytes(jpeg)
        JSONObject().put("id", id).put("created_at", OffsetDateTime.now().toString())
            .put("original_sha256", InvoiceScanContract.hash(raw)).put("reviewed", false)
            .put("revisions", JSONArray()).also { write(record(id), it) }
    }

    /** Newest first. */
    fun records(): List<JSONObject> = synchronized(lock) {
        root.listFiles { f -> f.name.endsWith(".json") && f.name != "settings.json" }.orEmpty()
            .mapNotNull { runCatching { read(record(it.name.removeSuffix(".json"))) }.getOrNull() }
            .sortedByDescending { it.text("created_at") }
    }

    /** The stored record's JSON text, or null when the phone holds no such scan. */
    fun open(id: String): String? = synchronized(lock) { read(record(id))?.toString() }

    /**
     * Stores data as the scan's current content and appends it to the history as the next revision.
     */
    fun revise(id: String, data: JSONObject, reviewed: Boolean, reason: String, origin: String = "review"): JSONObject = synchronized(lock) {
        val value = read(record(id)) ?: throw IllegalStateException("Zapisa ni več na telefonu.")
        val revisions = value.getJSONArray("revisions")
        val copy = JSONObject(data.toString())
        revisions.put(JSONObject().put("revision", revisions.length() + 1).put("at", OffsetDateTime.now().toString())
            .put("reviewed", reviewed).put("reason", reason).put("origin", origin).put("data", copy))
        write(record(id), value.put("data", copy).put("reviewed", reviewed))
        JSONObject(value.toString())
    }

    /** Marks a relay read of the scan as sent and not yet answered (pending_relay), or clears the mark (null). */
    fun relay(id: String, intent: JSONObject?) = synchronized(lock) {
        val value = read(record(id)) ?: throw IllegalStateException("Zapisa ni več na telefonu.")
        write(record(id), if (intent == null) value.apply { remove("pending_relay") } else value.put("pending_relay", intent))
    }

    fun delete(id: String) = synchronized(lock) {
        record(id).delete()
        image(id).delete()
        original(id).delete()
    }

    private fun changeSettings(change: JSONObject.() -> Unit) = synchronized(lock) {
        write(settings, (read(settings) ?: JSONObject()).apply(change))
    }

    fun setConsent(mode: String, value: Boolean) = changeSettings {
        put("consent", (optJSONObject("consent") ?: JSONObject()).put(mode, value))
    }

    fun setKey(value: String) {
        require(value.isNotBlank()) { "Vnesite ključ." }
        changeSettings { put("key", value.trim()) }
    }

    fun deleteKey() = changeSettings { remove("key") }

    fun consent(mode: String): Boolean = synchronized(lock) { read(settings)?.optJSONObject("consent")?.optBoolean(mode) == true }

    fun key(): String? = synchronized(lock) { read(settings)?.optString("key")?.takeIf { it.isNotBlank() } }

    companion object {
        private val lock = Any()
    }
}
