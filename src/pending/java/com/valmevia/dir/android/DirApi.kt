/*
 * Runs purchase and document-intake requests against the portal of the current market, checking
 * the signed-in actor before and after each server call. Every public suspend call runs inside
 * businessIo. It checks the expected session against a fresh whoAmISync result, then sends a JSON
 * body with an "action" field to a PHP endpoint through call. Purchase mutations go through
 * dispatchPurchase, which holds the intent in PurchaseStore until it finishes, so a lost response
 * can be recovered or retried. Drafts and pending items live in the same SharedPreferences, keyed
 * by session and market country code. Downloaded and picked originals are written as temporary
 * files under documentDir, with size and SHA-256 checks.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.SharedPreferences
import android.provider.OpenableColumns
import androidx.core.database.getLongOrNull
import androidx.core.net.toUri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * The primary constructor takes injectable preferences, the document directory, a connection
 * factory and a write journal, so tests can replace each of them.
 */
class DirApi internal constructor(
    private val preferences: SharedPreferences,
    private val documentDir: File,
    private val pinnedCompany: Long? = null,
    private val fixture: ((String, JSONObject) -> JSONObject)? = null,
    /** Opens every portal connection. */
    private val transport: (URL) -> HttpURLConnection =
        { it.openConnection() as HttpURLConnection },
    private val writes: PortalWriteJournal = PortalWriteJournal(preferences),
) {
    // Derives everything from the Context: the "dir_session" preferences, a "documents" folder
    // under the cache directory (created if missing) and a journal built from the context.
    constructor(context: Context, pinnedCompany: Long? = null,
                fixture: ((String, JSONObject) -> JSONObject)? = null) : this(
        context.getSharedPreferences("dir_session", Context.MODE_PRIVATE),
        File(context.cacheDir, "documents").apply { mkdirs() }, pinnedCompany, fixture,
        writes = PortalWriteJournal(context))

    // Every portal connection goes through transport; a malformed URL string throws from the URL
    // constructor before transport is reached.
    internal fun connection(url: String) = transport(URL(url))

    // Per-thread request state.
    private val requestCompany = ThreadLocal<Long>()
    // ThreadLocal values are separate for each thread, and a thread that never set one reads null.
    internal val requestSession = ThreadLocal<String>()
    private val requestScope = ThreadLocal<RequestScope>()
    // Both stores share the same preferences as the session data.
    internal val purchases = PurchaseStore(preferences)
    internal val intake = IntakeStore(preferences)

    // Read from preferences on every access, so a changed stored market switches the domain and
    // country code for all later calls.
    val market: DirMarket get() = DirBrand.initialMarket(preferences.getString(MARKET_KEY, null))
    private val baseUrl: String get() = "https://${market.domain}"

    fun pendingPurchase(session: Session): PurchaseIntent? = purchases.pending(session, market.countryCode)

    fun purchaseDraft(session: Session): JSONObject = purchases.draft(session, market.countryCode)

    fun savePurchaseDraft(session: Session, value: JSONObject) = purchases.saveDraft(session, market.countryCode, value)

    // Checks run in this order: same actor, same active organization, that organization still in
    // the actor's list, and received.read. If write is non-null, received.write is also required,
    // and "approve", "post" or "reopen" need role admin or owner. For example, "create" by role
    // "member" with received.write passes, but "post" by the same member fails.
    private fun verifyPurchaseActor(expected: Session, write: String? = null) {
        val current = whoAmISync()
        SessionContract.requireActor(expected, current)
        require(
            current.org.id == expected.org.id &&
                current.orgs.any { it.id == expected.org.id } &&
                "received.read" in current.capabilities,
        ) { "Podjetje ali dovoljenja so se spremenila." }
        if (write != null) {
            require("received.write" in current.capabilities) { "Nimate pravice za pripravo nabave." }
            require(write !in setOf("approve", "post", "reopen") || current.org.role in setOf("admin", "owner")) { "Pregled in knjiženje potrdi administrator." }
        }
        verifyScope()
    }

    /** Bounded read of a prepared purchase document or attachment. */
    suspend fun purchaseRead(session: Session, action: String, values: JSONObject = JSONObject()): JSONObject = businessIo {
        // Only the two listing actions are accepted here. The caller's values object gets "action"
        // written into it.
        require(action in setOf("receivedList", "receivedGet"))
        verifyPurchaseActor(session)
        values.put("action", action)
        call("received-invoice-admin.php", values)
    }

    /** One-shot review, returned-position, approval, and posting mutation. */
    suspend fun purchaseWrite(session: Session, action: String, values: JSONObject): JSONObject = businessIo {
        // The action is passed as the write kind, so the role rule for approve, post and reopen
        // applies.
        verifyPurchaseActor(session, action)
        values.put("action", action)
        val request = PurchaseIntent.request(values)
        // Each new write gets a fresh "r-" plus random UUID id, bound to the user, organization
        // and country. PurchaseIntent.request(values) supplies the last two fields.
        dispatchPurchase(session, PurchaseIntent("r-${UUID.randomUUID()}", session.user.id, session.org.id, market.countryCode, values, request.first, request.second))
    }

    suspend fun recoverPurchase(session: Session, intent: PurchaseIntent): JSONObject = businessIo {
        dispatchPurchase(session, intent)
    }

    // Differs from recoverPurchase only in passing retry = true to purchases.acquire.
    suspend fun retryPurchase(session: Session, intent: PurchaseIntent): JSONObject = businessIo {
        dispatchPurchase(session, intent, retry = true)
    }

    private fun dispatchPurchase(
        session: Session,
        intent: PurchaseIntent,
        retry: Boolean = false,
    ): JSONObject {
        // Rejects an intent made for another user, organization or market before anything is
        // stored or sent.
        require(intent.belongsTo(session, market.countryCode))
        purchases.acquire(intent, retry)
        try {
            // The permission check uses the action stored in the intent body, so a recovered
            // intent is checked against what it will actually do.
            verifyPurchaseActor(session, intent.body.text("action"))
            val result = intent.acknowledgement(call("purchase-admin.php", intent.body))
            // A second check after the response makes the result fail if the actor or permissions
            // changed during the call.
            verifyPurchaseActor(session)
            purchases.complete(intent)
            return result
        } catch (e: ApiException) {
            // A 4xx error with any other code marks the intent complete, so it is no longer
            // pending. Errors of 5xx, network errors and the four listed codes leave it pending
            // for recovery. For example, 422 "validation" completes the intent, while 409
            // "request_conflict" keeps it.
            if (e.status in 400..499 && e.code !in setOf("request_obsolete", "invalid_response", "request_conflict", "request_actor_changed")) purchases.complete(intent)
            // The server message is kept only for the three listed codes; for all others it is
            // replaced by PurchaseContract.error for the code.
            throw ApiException(
                e.status,
                e.code,
                if (e.code in setOf("request_obsolete", "network", "invalid_response")) e.message else PurchaseContract.error(e.code),
            )
        } finally {
            // Runs on every path, including after complete, so the store's hold on the intent is
            // always released.
            purchases.release(intent)
        }
    }

    suspend fun purchaseSource(session: Session, publicId: String): JSONObject = businessIo {
        verifyPurchaseActor(session)
        // The round trip through UUID accepts only the lowercase hyphenated form; an uppercase id
        // fails.
        require(UUID.fromString(publicId).toString() == publicId)
        val response = call("received-invoice-admin.php", JSONObject()
            .put("action", "receivedGet").put("id", publicId))
        // The response must echo the requested id and belong to the session's organization.
        require(response.getJSONObject("invoice").text("public_id") == publicId &&
            response.getJSONObject("invoice").long("org_id") == session.org.id)
        verifyPurchaseActor(session)
        response
    }

    suspend fun purchaseAttachment(session: Session, source: String, hash: String): ExportDocument =
        businessIo {
            verifyPurchaseActor(session)
            require(UUID.fromString(source).toString() == source)
            // Only a 64-character lowercase hex SHA-256 is accepted.
            require(hash.matches(Regex("[a-f0-9]{64}")))
            val response = call("received-invoice-admin.php", JSONObject().put("action", "receivedDocument")
                .put("id", source).put("sha256", hash)).getJSONObject("document")
            val bytes = Base64.getDecoder().decode(response.getString("content_base64"))
            // Decoded content must be 1 to 8,388,608 bytes, and both the declared hash and
            // byte_count must match it.
            require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024 &&
                response.text("sha256") == hash && response.long("byte_count") == bytes.size.toLong())
            // The hash is recomputed locally, so the server's claim alone is not enough.
            val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte) }
            require(actual == hash) { "Izvirnik nima potrjene zgoščene vrednosti." }
            val kind = response.text("mime")
            require(kind in setOf("application/pdf", "application/xml", "text/xml"))
            // Both XML mime types share the ".xml" extension.
            val extension = if (kind == "application/pdf") ".pdf" else ".xml"
            val file = File.createTempFile("dir-dobavitelj-", extension, documentDir)
            // Any failure after creation, including the final actor check, deletes the temporary
            // file.
            try {
                file.writeBytes(bytes)
                verifyPurchaseActor(session)
                ExportDocument(file, kind, response.text("filename"))
            } catch (error: Exception) {
                file.delete()
                throw error
            }
        }

    /** Copies only an original file selected by the actor into a bounded app-private document; the provider stream itself is never uploaded. */
    suspend fun localOriginal(session: Session, fields: JSONObject): JSONObject = businessIo {
        // Picking an original counts as a "create" write for the permission checks.
        verifyPurchaseActor(session, "create")
        val uri = fields.getString("uri").toUri()
        require(uri.scheme == "content")
        val maximum = 8 * 1024 * 1024
        val resolver = AppProvider.container.contentResolver
        val known = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getLongOrNull(0) else null }
        // The provider must report a size between 1 and 8 MiB; an unknown size is rejected.
        require(known != null && known in 1..maximum)
        val mime = resolver.getType(uri)
        require(mime in setOf("application/pdf", "application/xml", "text/xml"))
        val input = resolver.openInputStream(uri) ?: error("original")
        val temporary = File.createTempFile("dir-dobavitelj-", if (mime == "application/pdf") ".pdf" else ".xml", documentDir)
        var total = 0L
        var digest = MessageDigest.getInstance("SHA-256")
        try {
            val buffer = ByteArray(maximum)
            val first = input.read(buffer)
            // The first read must return the whole declared size. The buffer is as large as the
            // maximum, so a 1,000-byte file passes only if that read returns 1,000.
            require(first > 0 && first.toLong() == known)
            temporary.outputStream().use { output ->
                var count = first
                // The loop ends when read returns -1. Each chunk is counted, hashed and written,
                // and the running total may never pass 8 MiB.
                while (count > 0) {
                    total += count
                    require(total <= maximum)
                    digest.update(buffer, 0, count)
                    output.write(buffer, 0, count)
                    count = input.read(buffer)
                }
            }
            require(total == known)
            verifyPurchaseActor(session, "create")
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // The returned filename is the temporary file's name, not the provider's display name.
            return@businessIo JSONObject().put("uri", uri.toString())
                .put("filename", temporary.name).put("mime", mime)
                .put("byte_count", total).put("original_line_count", 0).put("sha256", hash)
        } catch (error: Exception) {
            temporary.delete()
            throw error
        } finally {
            // Close failures are swallowed, so they cannot hide the result or the original error.
            runCatching { input.close() }
        }
    }

    /** Forwards a scanner action for the current organization. */
    suspend fun scanRelay(session: Session, action: String, fields: JSONObject = JSONObject()): JSONObject =
        businessIo {
            // List and get actions pass null and need only read rights. Any other action is
            // checked as a write, with the admin rule for approve, post and reopen.
            verifyPurchaseActor(session, action.takeUnless { it in setOf("receivedList", "receivedGet") })
            fields.put("action", action)
            call("received-invoice-admin.php", fields)
        }

    // Pending intake is kept separately for each kind within the session and market.
    fun pendingIntake(s: Session, kind: String): JSONObject? = intake.pending(s, market.countryCode, kind)

    fun intakeDraft(s: Session, kind: String): JSONObject = intake.draft(s, market.countryCode, kind)

    fun saveIntakeDraft(s: Session, kind: String, value: JSONObject) = intake.saveDraft(
        s,
        market.countryCode,
        kind,
        value,
    )

    // Unlike verifyPurchaseActor, this throws ApiException 409 "org_changed" or 403 "forbidden",
    // with messages saying the entry is kept. The permission prefix is "bank" or "received".
    private fun verifyIntakeActor(expected: Session, bank: Boolean, write: Boolean = false) {
        val current = whoAmISync()
        SessionContract.requireActor(expected, current)
        val prefix = if (bank) "bank" else "received"
        val organization = current.orgs.firstOrNull { it.id == expected.org.id }
        if (current.org.id != expected.org.id || organization == null) {
            throw ApiException(
                409,
                "org_changed",
                "Podjetje se je spremenilo. Vrnite se v podjetje tega pregleda; vnos je ohranjen.",
            )
        }
        if (
            !current.capabilities.contains("$prefix.read") ||
                (write && !current.capabilities.contains("$prefix.write"))
        ) {
            throw ApiException(
                403,
                "forbidden",
                "Dovoljenja so se spremenila. Preverite pravice; vnos je ohranjen.",
            )
        }
        verifyScope()
    }

    /** Bounded prepared-document commands. */
    suspend fun intakeRead(
        s: Session,
        bank: Boolean,
        action: String,
        fields: JSONObject = JSONObject(),
    ): JSONObject = businessIo {
        // "exports" is allowed only for bank intake.
        require(action == "list" || action == "get" || action == "fileGet" || (bank && action == "exports"))
        verifyIntakeActor(s, bank)
        fields.put("action", action)
        // Bank intake goes to bank.php, received invoices to received-invoice.php.
        call("${if (bank) "bank" else "received-invoice"}.php", fields)
    }
}
