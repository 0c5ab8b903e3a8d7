/*
 * Holds the editable state of one purchase document in Compose observable fields and saves every
 * local change as a draft through DirApi. The constructor restores the saved draft and any pending
 * intent. reload must run before editing, because it loads boot and sets ready. Reads go through
 * purchaseRead. Writes go through mutate, and its response passes to show, which replaces active,
 * editor and baseline. A pending intent blocks edits and writes until recover or retry clears it.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** Editing state for a purchase document; each change is saved as a draft. */
class PurchaseWorkspace(val api: DirApi, val session: Session) {
    /**
     * Bootstrap response. page, sourceById and addCounterpart replace it with a modified copy
     * rather than changing it in place.
     */
    var boot by mutableStateOf<JSONObject?>(null)
    /**
     * Server copy of the opened document. Its id and revision go with every write, and reload
     * checks its revision.
     */
    var active by mutableStateOf<JSONObject?>(null)
    var editor by mutableStateOf<JSONObject?>(null)
    var source by mutableStateOf<JSONObject?>(null)
    /**
     * Canonical form of editor as last shown from the server; empty for a new document.
     */
    var baseline by mutableStateOf("")
    var reason by mutableStateOf("")
    /**
     * Unresolved write intent. While it is set, unlocked is false and writes are refused.
     */
    var pending by mutableStateOf<PurchaseIntent?>(null)
    var ready by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Compares the canonical string of editor with baseline; false while no editor is loaded.
     */
    val dirty: Boolean get() = editor != null && PurchaseContract.canonical(editor) != baseline
    val unlocked: Boolean get() = ready && !busy && pending == null
    /**
     * Editing needs canPrepare in boot and either no server document or one whose state is draft.
     */
    val editable: Boolean get() = unlocked && boot?.bool("canPrepare") == true && (active == null || active?.text("state") == "draft")

    /**
     * Any failure is caught and shown as error, keeping whatever fields were already restored.
     */
    init {
        try {
            pending = api.pendingPurchase(session)
            api.purchaseDraft(session)?.let { draft ->
                editor = draft.optJSONObject("editor")
                source = draft.optJSONObject("source")
                reason = draft.text("reason")
                baseline = draft.text("baseline")
                // The stored document is wrapped as a response with ok set to true, so it goes
                // through PurchaseContract.document with the organisation id.
                active = draft.optJSONObject("active")?.let { PurchaseContract.document(JSONObject().put("ok", true).put("document", it), session.org.id) }
            }
            // A pending intent's document fills editor only when the draft had none, so draft
            // edits take precedence.
            pending?.body?.optJSONObject("document")?.let { if (editor == null) editor = uiData(it) }
        } catch (e: Exception) { error = "Shranjeni vnos ni potrjen: ${e.message}" }
    }

    /**
     * Writes the whole state each time, turning nulls into JSONObject.NULL so every key is
     * present. It throws on API failure, and callers roll back.
     */
    fun persist() {
        api.savePurchaseDraft(session, JSONObject().put("editor", editor ?: JSONObject.NULL).put("active", active ?: JSONObject.NULL).put("source", source ?: JSONObject.NULL).put("reason", reason).put("baseline", baseline))
    }

    fun edit(change: (JSONObject) -> Unit) {
        check(editable)
        val before = requireNotNull(editor)
        // Works on a deep copy made through toString, so before stays intact for the rollback if
        // persist fails.
        val next = JSONObject(before.toString()); change(next); editor = next
        try { persist() } catch (e: Exception) { editor = before; error = e.message }
    }

    fun updateReason(value: String) {
        // Same rollback pattern as edit, but without the editable check.
        val old = reason; reason = value
        try { persist() } catch (e: Exception) { reason = old; error = e.message }
    }

    fun newDocument(kind: String = "bill", data: JSONObject? = null) {
        check(ready && pending == null)
        // data is normalised by uiData, otherwise freshEditor(kind) builds the editor. The empty
        // baseline marks the new editor as unsaved.
        active = null; source = null; editor = data?.let { uiData(it) } ?: PurchaseContract.freshEditor(kind); baseline = ""; reason = ""; persist()
    }

    /**
     * Only a new document may change kind (the select is disabled once active is set); its lines are
     * dropped. It runs as a request, while busy, so like selectSource it sets editor itself.
     */
    fun changeKind(kind: String) {
        check(ready && pending == null && active == null)
        editor = JSONObject(requireNotNull(editor).toString()).put("kind", kind).put("lines", JSONArray()); persist()
    }

    fun close() {
        check(ready && pending == null)
        // The stored draft is cleared first; if that call throws, the local fields stay as they
        // were.
        api.savePurchaseDraft(session, null); editor = null; active = null; source = null; baseline = ""; reason = ""
    }

    suspend fun reload() {
        // If any call below throws, ready stays false, which keeps unlocked and editable false.
        ready = false
        val nextBoot = api.purchaseRead(session, "bootstrap")
        boot = nextBoot
        active?.let { document ->
            val current = api.purchaseRead(session, "get", JSONObject().put("id", document.long("id"))).getJSONObject("document")
            // A revision mismatch throws here, leaving ready false while the local draft stays
            // untouched.
            check(current.long("revision") == document.long("revision")) { "Dokument se je spremenil. Ponovno ga odprite in preglejte; neshranjeni vnos je ohranjen." }
        }
        pending = api.pendingPurchase(session)
        ready = true
    }

    suspend fun page(cursor: Long? = null) {
        // A null cursor fetches the first page; otherwise it is sent as beforeId. Only items and
        // nextCursor in boot are replaced.
        val result = api.purchaseRead(session, "list", JSONObject().apply { cursor?.let { put("beforeId", it) } })
        boot = JSONObject(requireNotNull(boot).toString()).put("items", result.getJSONArray("items")).put("nextCursor", result.get("nextCursor"))
    }

    suspend fun sourceById(id: String): JSONObject {
        // Returns a copy of a source already in boot. On a miss, it fetches bootstrap for that id,
        // replaces boot's sources, and first throws if the id is still absent.
        boot?.getJSONArray("sources")?.objects()?.firstOrNull { it.text("public_id") == id }?.let { return JSONObject(it.toString()) }
        val result = api.purchaseRead(session, "bootstrap", JSONObject().put("sourceId", id))
        boot = JSONObject(requireNotNull(boot).toString()).put("sources", result.getJSONArray("sources"))
        return JSONObject(result.getJSONArray("sources").objects().first { it.text("public_id") == id }.toString())
    }

    suspend fun selectSource(id: String) {
        val packet = sourceById(id)
        val candidate = packet.getJSONObject("candidate")
        // Only EUR candidates are accepted whose tax id, without an SI prefix, is exactly eight
        // digits. For example, SI12345678 passes and 1234567 fails.
        require(candidate.text("currency") == "EUR" && Regex("""[0-9]{8}""").matches(candidate.text("supplier_tax_id").removePrefix("SI"))) { "Prva izvedba podpira domače izvirnike v EUR." }
        val next = JSONObject(requireNotNull(editor).toString()).put("source_public_id", id).put("source_revision", packet["classification_revision"]).put("external_ref", candidate.text("invoice_number")).put("source_reviewed", false)
        // Tax numbers are compared with spaces and the SI prefix removed on both sides. With no
        // match, supplier_id keeps its previous value.
        boot!!.getJSONArray("suppliers").objects().firstOrNull { it.text("tax_no").trim().removePrefix("SI").replace(" ", "") == candidate.text("supplier_tax_id").trim().removePrefix("SI").replace(" ", "") }?.let { next.put("supplier_id", it["id"]) }
        val lines = JSONArray()
        candidate.getJSONArray("lines").objects().forEachIndexed { index, line ->
            val cost = if (boot!!.bool("vatRegistered")) line.long("net_cents") else line.long("gross_cents")
            // The classification is taken by line index, falling back to unclassified. A blank
            // quantity becomes 1, and original_position keeps the index.
            lines.put(JSONObject().put("description", line.text("description")).put("purpose", packet.getJSONArray("line_classifications").optString(index, "unclassified")).put("quantity", line.text("quantity").ifBlank { "1" }).put("conversion_n", "1").put("conversion_d", "1").put("_cost", PurchaseContract.euros(cost)).put("item_id", "").put("warehouse_id", "").put("full_deduction_reviewed", false).put("allocations", JSONArray()).put("original_position", index).put("credit_reason", "return"))
        }
        next.put("lines", lines)
        // source and editor change only after every line is built, so a failure above leaves both
        // unchanged.
        source = packet; editor = next; persist()
    }

    suspend fun show(doc: JSONObject) {
        val payload = doc.getJSONObject("data")
        val sourceId = payload.text("source_public_id")
        // Persists once before the source lookup, which may call the server, and again once the
        // source is known.
        active = doc; editor = uiData(doc.getJSONObject("data")); source = null; baseline = PurchaseContract.canonical(editor); reason = ""; ready = true; persist()
        val nextSource = sourceId.takeIf { it.isNotBlank() }?.let { sourceById(it) }
        // When the snapshot carries a source stamp, its classification revision and
        // classifications replace the fetched ones.
        doc.getJSONObject("snapshot").optJSONObject("source_stamp")?.let { stamp -> nextSource?.put("classification_revision", stamp["classification_revision"])?.put("line_classifications", stamp.getJSONArray("classifications")) }
        source = nextSource; persist()
    }
    suspend fun open(id: Long) = show(api.purchaseRead(session, "get", JSONObject().put("id", id)).getJSONObject("document"))
    suspend fun addCounterpart(id: Long) {
        val result = api.purchaseRead(session, "bootstrap", JSONObject().put("counterpartDocumentId", id))
        val document = api.purchaseRead(session, "get", JSONObject().put("id", id)).getJSONObject("document")
        // distinctBy keeps the first entry per id, so newly fetched counterparts win, while an
        // existing item keeps priority over the fetched document.
        boot = JSONObject(boot!!.toString())
            .put("counterparts", result.getJSONArray("counterparts").objects().plus(boot!!.getJSONArray("counterparts").objects()).distinctBy { it.long("id") }.let(::JSONArray))
            .put("items", boot!!.getJSONArray("items").objects().plus(document).distinctBy { it.long("id") }.let(::JSONArray))
    }

    suspend fun mutate(action: String, reason: String = this.reason) {
        val b = boot
        check(ready && pending == null && b != null && b.bool("canPrepare"))
        // approve and post are refused while editor differs from baseline.
        check(action !in setOf("approve", "post") || !dirty) { "Najprej shranite in preglejte spremenjeni dokument." }
        val payload = JSONObject().put("reason", reason)
        active?.let { payload.put("id", it.long("id")).put("revision", it.long("revision")) }
        // Only save sends the prepared editor. Other actions send just the reason and, for an
        // existing document, its id and revision.
        if (action == "save") payload.put("document", PurchaseContract.prepare(requireNotNull(editor)))
        show(api.purchaseWrite(session, action, payload))
    }

    suspend fun save() = mutate("save")
    /** The ledger export of the opened posted document goes the write path of post, with its own reason. */
    suspend fun exportToLedger(reason: String) = mutate("exportToLedger", reason)
    suspend fun prepare() = mutate("save")

    /** The lookup text is a source's supplier invoice number in boot, or else its public id. */
    suspend fun loadSource(text: String) = selectSource(boot?.getJSONArray("sources")?.objects()?.firstOrNull { it.getJSONObject("candidate").text("invoice_number") == text.trim() }?.text("public_id") ?: text.trim())

    /**
     * A null recovery result leaves the document unrecorded and sets the error. pending is re-read
     * in both cases.
     */
    suspend fun recover() { val intent = requireNotNull(api.pendingPurchase(session)); val document = api.recoverPurchase(session, intent); pending = api.pendingPurchase(session); if (document == null) error = "Zahtevek ni zapisan. Dovoljena je izrecna ponovitev istega zahtevka." else show(document) }
    /**
     * pending is re-read only after show succeeds; a failure leaves the previous intent in place.
     */
    suspend fun retry() { val intent = requireNotNull(api.pendingPurchase(session)); show(api.retryPurchase(session, intent)); pending = api.pendingPurchase(session) }

    companion object {
        /**
         * Deep copy that gives each line a euro _cost from cost_cents when it is missing, and adds
         * every absent PurchaseContract.accounts key mapped to its own code.
         */
        fun uiData(raw: JSONObject) = JSONObject(raw.toString()).also {
            it.getJSONArray("lines").objects().forEach { line -> if (!line.has("_cost")) line.put("_cost", PurchaseContract.euros(line.long("cost_cents"))) }
            val accounts = it.getJSONObject("accounts"); PurchaseContract.accounts.keys.forEach { code -> if (!accounts.has(code)) accounts.put(code, code) }
        }
    }
}
