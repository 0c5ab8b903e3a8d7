/*
 * Runs purchase and document-intake requests against the portal of the current market, checking
 * the signed-in actor before and after each server call. Every public suspend call runs inside
 * businessIo. It checks the expected session against a fresh whoAmISync result, then sends a JSON
 * body with an "action" field to a PHP endpoint through call. Purchase mutations go through
 * dispatchPurchase, which holds the intent in PurchaseStore until it finishes, so a lost response
 * can be recovered or retried. Drafts and pending items live in the same SharedPreferences, keyed
 * by session and market country code. Downloaded originals are written as temporary
 * files under documentDir, with size and SHA-256 checks.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The primary constructor takes injectable preferences, the document directory, a connection
 * factory and a write journal, so tests can replace each of them.
 */
class DirApi internal constructor(
    private val preferences: SharedPreferences,
    internal val documentDir: File,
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

    /**
     * These thread-locals are carried through coroutines by businessIo's context elements, so they
     * are set only while a businessIo block runs.
     */
    private val requestCompany = ThreadLocal<Long?>()
    internal val requestSession = ThreadLocal<String?>()
    private val requestScope = ThreadLocal<RequestScope?>()

    // Both stores share the same preferences as the session data.
    internal val purchases = PurchaseStore(preferences)
    internal val intake = IntakeStore(preferences)

    // Read from preferences on every access, so a changed stored market switches the domain and
    // country code for all later calls.
    val market: DirMarket get() = DirBrand.initialMarket(preferences.getString(MARKET_KEY, null))
    internal val baseUrl: String get() = "https://${market.domain}"

    internal fun pendingPurchase(session: Session): PurchaseIntent? = purchases.pending(session, market.countryCode)

    fun purchaseDraft(session: Session): JSONObject? = purchases.draft(session, market.countryCode)

    fun savePurchaseDraft(session: Session, value: JSONObject?) = purchases.saveDraft(session, market.countryCode, value)

    // Checks run in this order: same actor, same active organization, that organization still in
    // the actor's list, and received.read. If write is non-null, received.write is also required,
    // and "approve", "post" or "reopen" need role admin or owner. For example, "create" by role
    // "member" with received.write passes, but "post" by the same member fails.
    internal fun verifyPurchaseActor(expected: Session, write: String? = null) {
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
        purchaseRead(action, session, values)
    }

    /** One-shot review, returned-position, approval, and posting mutation. */
    suspend fun purchaseWrite(session: Session, action: String, values: JSONObject): JSONObject = businessIo {
        purchaseWrite(action, session, values)
    }

    internal suspend fun recoverPurchase(session: Session, intent: PurchaseIntent): JSONObject? = businessIo {
        recoverPurchase(intent, session)
    }

    // Sends the pending intent again, passing retry = true to purchases.acquire.
    internal suspend fun retryPurchase(session: Session, intent: PurchaseIntent): JSONObject = businessIo {
        dispatchPurchase(session, intent, retry = true)
    }

    internal fun dispatchPurchase(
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

    /** Forwards one allowed local-original action for the current organization. */
    suspend fun localOriginal(session: Session, fields: JSONObject): JSONObject = businessIo {
        localOriginal(fields, session)
    }

    /** Forwards a scanner action for the current organization. */
    suspend fun scanRelay(session: Session, action: String, fields: JSONObject = JSONObject()): JSONObject =
        businessIo {
            scanRelay(action, fields, session)
        }

    // Pending intake is kept separately for each kind within the session and market.
    fun pendingIntake(s: Session, kind: String): JSONObject? = intake.pending(s, market.countryCode, kind)

    fun intakeDraft(s: Session, kind: String): JSONObject? = intake.draft(s, market.countryCode, kind)

    fun saveIntakeDraft(s: Session, kind: String, value: JSONObject?) = intake.saveDraft(
        s,
        market.countryCode,
        kind,
        value,
    )

    // Unlike verifyPurchaseActor, this throws ApiException 409 "org_changed" or 403 "forbidden",
    // with messages saying the entry is kept. The permission prefix is "bank" or "received".
    internal fun verifyIntakeActor(expected: Session, bank: Boolean, write: Boolean = false) {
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
        intakeRead(bank, action, s, fields)
    }

/*
 * Runs business requests against one selected company and session, and persists which company and
 * market are selected. Each public suspend call goes through businessIo, which captures a
 * RequestScope from preferences and the session cookie, pins it to thread-locals for the
 * coroutine, and checks it again before and after the work. companyHeader then refuses to send a
 * request if the company or login changed in the meantime. Recovery methods compare a pending
 * intake record with server state to decide whether an interrupted write landed, and only then
 * complete or allow discarding it.
 */

    suspend fun intakeWrite(
        s: Session,
        bank: Boolean,
        payload: JSONObject,
        retry: Boolean = false,
    ): JSONObject = businessIo { intakeWrite(bank, payload, s, retry) }

    suspend fun recoverIntake(s: Session, bank: Boolean): JSONObject =
        businessIo { recoverIntake(bank, s) }

    suspend fun discardIntakeAfterReview(
        s: Session,
        bank: Boolean,
    ) = businessIo {
        // The nested recoverIntake call reuses the scope captured here, because businessIo takes
        // an existing requestScope before building a new one.
        verifyIntakeActor(s, bank)
        val kind = if (bank) "statement" else "classification"
        val pending = requireNotNull(intake.pending(s, market.countryCode, kind))
        val state = recoverIntake(s, bank)
        // Discarding needs recovery to report "conflict"; any other state rejects the discard and
        // keeps the pending record.
        require(
            state.text(
                "state",
            ) == "conflict",
        ) { "Najprej preverite izid; nerešenega poskusa ni mogoče zavreči." }
        intake.complete(s, market.countryCode, kind, pending)
        Unit
    }

    internal fun verifyReceivedWorkflow(s: Session, action: String, write: Boolean) {
        // Reconciliation skips the generic write check, but the check further down requires
        // bank.read, plus bank.write when writing.
        verifyIntakeActor(s, bank = false, write = write && action != "reconcileTransaction")
        val current = whoAmISync()
        SessionContract.requireActor(s, current)
        require(current.org.id == s.org.id)
        require(action != "receivedRuleSave" || !write || current.capabilities.contains("settings.write")) {
            "Pravilo zahteva pravico urejanja nastavitev."
        }
        require(
            action != "reconcileTransaction" || (
                current.capabilities.contains("bank.read") &&
                    (!write || current.capabilities.contains("bank.write"))
                ),
        ) {
            "Povezava zahteva pravice za banko."
        }
        verifyScope()
    }

    internal fun workflowDocument(s: Session, id: String): JSONObject =
        IntakeContract.received(
            call(
                "received-invoice-admin.php",
                JSONObject().put("action", "receivedGet").put("id", id),
            ),
            s.org.id,
            id,
        )

    suspend fun receivedWorkflowWrite(
        s: Session,
        payload: JSONObject,
        retry: Boolean = false,
    ): JSONObject = businessIo { receivedWorkflowWrite(payload, s, retry) }

    suspend fun recoverReceivedWorkflow(s: Session): JSONObject = businessIo {
        // The verification runs both before and after the server reads, so a scope change during
        // recovery throws instead of completing the record.
        val pending = requireNotNull(pendingIntake(s, "received-workflow"))
        val action = pending.getString("action")
        verifyReceivedWorkflow(s, action, false)
        val id = pending.getString("id")
        val document = workflowDocument(s, id)
        val reconciliation = action == "reconcileTransaction"
        var state: String
        if (reconciliation) {
            val transaction = call(
                "bank-admin.php",
                JSONObject().put("action", "transactionDetail").put("transactionId", pending.getLong("transactionId")),
            )
            val payment = document.getJSONObject("payment").getJSONArray("entries").objects().filter {
                it.long("transaction_id") == pending.long("transactionId")
            }
            // The document matches only with exactly one payment entry for this transaction whose
            // amount_cents equals the first pending allocation's amountCents.
            val document_match = payment.size == 1 && IntakeContract.integer(payment[0], "amount_cents", 1L) ==
                pending.getJSONArray("allocations").getJSONObject(0).getLong("amountCents")
            val transaction_match = ReceivedWorkflow.allocationMatches(transaction, pending) && document_match
            // Without any allocation on the transaction the attempt never reached the server.
            state = if (!transaction_match) {
                if (transaction.getJSONArray("allocations").length() == 0) "unchanged" else "conflict"
            } else {
                "committed"
            }
        } else {
            val current = ReceivedWorkflow.revision(document, action)
            val expected = pending.getLong("expected_revision")
            // The write is committed when the document moved by at most one revision and holds the pending values.
            val committed = expected <= current &&
                current <= expected + 1 &&
                ReceivedWorkflow.matches(document, pending) &&
                (action != "receivedRuleSave" || current == expected + 1)
            // For example, with expected 5: current 6 and matching values gives committed; current
            // 5 and matching values gives committed unless the action is receivedRuleSave; current
            // 5 otherwise gives unchanged; 4 or 7 gives conflict.
            state = if (committed) "committed" else if (current == expected) "unchanged" else "conflict"
        }
        verifyReceivedWorkflow(s, action, false)
        // Only a committed write removes the pending record; unchanged and conflict leave it for
        // retry or discard.
        if (state == "committed") {
            intake.complete(s, market.countryCode, "received-workflow", pending)
        }
        JSONObject().put("state", state).put("invoice", document)
    }

    suspend fun discardReceivedWorkflow(s: Session) = businessIo {
        val pending = requireNotNull(pendingIntake(s, "received-workflow"))
        val state = recoverReceivedWorkflow(s).text("state")
        // A committed attempt was already completed by recovery, so only unchanged or conflict may
        // be discarded here.
        require(state == "unchanged" || state == "conflict")
        intake.complete(s, market.countryCode, "received-workflow", pending)
        Unit
    }

    /**
     * Null is stored as 0, which currentScope and companyHeader read back as no company, because
     * they keep only positive ids.
     */
    fun bindCompany(id: Long?) {
        val p = preferences
        p.edit().putLong("expected_org", id ?: 0).apply()
    }

    private fun currentScope(): RequestScope {
        val p = preferences
        return RequestScope(
            p.getLong("expected_org", 0).takeIf { it > 0 },
            sessionCookie,
            p.getString("actor_email", "") ?: "",
            market.countryCode,
            p.getLong("session_generation", 0),
        )
    }

    fun verifyScope() {
        // Outside businessIo no scope is bound, so this check does nothing.
        requestScope.get()?.verify(currentScope())
    }

    fun invalidateSession() {
        verifyScope()
        sessionCookie = null
    }

    private suspend fun <T> businessIo(block: suspend () -> T): T {
        // A nested call inherits the outer scope instead of re-reading preferences mid-request.
        val scope = requestScope.get() ?: currentScope()
        return withContext(
            Dispatchers.IO +
                requestCompany.asContextElement(pinnedCompany ?: scope.company) +
                requestSession.asContextElement(scope.cookie) +
                requestScope.asContextElement(scope),
        ) {
            verifyScope()
            // An exception from block passes through unchanged; the catch below handles only a
            // failed second verification.
            val value = block()
            try {
                verifyScope()
                value
            } catch (e: Exception) {
                // A file produced under an outdated scope is not handed out.
                when (value) {
                    is File -> value.delete()
                    is ExportDocument -> value.file.delete()
                }
                throw e
            }
        }
    }

    internal fun companyHeader(c: HttpURLConnection, company: Long? = requestCompany.get()) {
        verifyScope()
        // Inside a scoped request, only auth-api.php may go out without a company; everything else
        // gets 403 no_org.
        if (requestScope.get() != null && company == null && c.url.path.substringAfterLast('/') != "auth-api.php") {
            throw ApiException(403, "no_org", "Najprej izberite podjetje.")
        }
        company?.let {
            val expected = preferences.getLong("expected_org", 0).takeIf { it > 0 }
            // Both the stored company and the current cookie must still equal the values captured
            // for this request, otherwise it fails with 409 before sending.
            if (it != expected || requestSession.get() != sessionCookie) {
                throw ApiException(
                    409,
                    "request_obsolete",
                    "Podjetje ali prijava se je spremenila. Zahteva ni bila poslana.",
                )
            }
        }
        // Redirects are not followed, so the org header is not sent to another URL automatically.
        c.instanceFollowRedirects = false
        company?.let { c.setRequestProperty("X-Dir-Org", it.toString()) }
    }

    fun selectMarket(value: DirMarket) {
        // An unavailable market is rejected before anything is written, so the stored country
        // stays unchanged.
        require(value.available) { "Ta država še ni na voljo." }
        preferences.edit().putString("market_country", value.countryCode).apply()
    }

/*
 * Wraps a JSON backend for login, password reset and taxi jobs, metering and payment links,
 * keeping per-market session cookies and a session generation counter in SharedPreferences. Cookie
 * reads and writes go through a key built from the current market, so each market keeps its own
 * session. Login and whoAmI both record the returned account email under "actor_email", and the
 * taxi calls all post an "action" to "service-admin.php".
 */

    var sessionCookie: String?
    get() {
        // A stored value under the market key takes priority over any legacy migration.
        val localKey = cookieKey()
        preferences.getString(localKey, null)?.let { return it }
        // For the SI market, move the old unprefixed key to the market key and remove the old one.
        if (market.countryCode == "SI") {
            preferences.getString("cookie", null)?.let {
                preferences.edit().putString(localKey, it).remove("cookie").apply()
                return it
            }
        }
        return null
    }

    private set(value) {
        val editor = preferences.edit()
        val key = cookieKey()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // Bump the session generation whenever the stored cookie changes.
        if (value != sessionCookie) editor.putLong("session_generation", preferences.getLong("session_generation", 0L) + 1L)
        editor.apply()
    }

    /**
     * For market "SI" this yields "cookie_si"; Locale.ROOT keeps the lowercasing independent of
     * the device language.
     */
    private fun cookieKey(): String = "cookie_${market.countryCode.lowercase(Locale.ROOT)}"

    suspend fun login(email: String, password: String): Session = withContext(Dispatchers.IO) {
        // The generation is applied before the request, so even a failed login attempt changes it.
        preferences.edit().putLong("session_generation", preferences.getLong("session_generation", 0L) + 1L).apply()
        call("auth-api.php", JSONObject().put("action", "login").put("email", email).put("password", password))
        whoAmISync().also { preferences.edit().putString("actor_email", it.email).apply() }
    }

    internal suspend fun taxiBootstrap(): TaxiPortalBootstrap = businessIo {
        val data = call("service-admin.php", JSONObject().put("action", "bootstrap"))
        TaxiPortalBootstrap(
            jobs = data.optJSONArray("jobs")?.let { it.objects() }.orEmpty().filter { it.text("serviceKind") == "taxi" }.map { it.toTaxiPortalJob() },
            rates = data.optJSONArray("rates")?.let { it.objects() }.orEmpty().filter { it.text("serviceKind") == "taxi" }.map { it.toTaxiPortalRate() }
        )
    }

    suspend fun createTaxiJob(passenger: String, pickup: String, destination: String, rateId: Long, plannedDistanceMetres: Long = 0L): Long = businessIo {
        val response = call("service-admin.php", JSONObject()
            .put("action", "saveJob").put("serviceKind", "taxi")
            .put("customerName", passenger).put("pickup", pickup).put("dropoff", destination)
            .put("rateId", rateId).put("plannedDistanceM", plannedDistanceMetres.coerceAtLeast(0)))
        response.long("id")
    }

    suspend fun taxiMeterStart(jobId: Long) = businessIo {
        call("service-admin.php", JSONObject().put("action", "meterStart").put("jobId", jobId))
        Unit
    }

    internal suspend fun taxiMeterUpdate(jobId: Long, elapsedSeconds: Long, distanceMetres: Long, waitingSeconds: Long, eventId: String, stop: Boolean = false): TaxiPortalMeterResult = businessIo {
        val data = call("service-admin.php", JSONObject()
            .put("action", if (stop) "meterStop" else "meterUpdate")
            .put("jobId", jobId).put("elapsedSeconds", elapsedSeconds.coerceAtLeast(0))
            .put("distanceM", distanceMetres.coerceAtLeast(0)).put("waitingSeconds", waitingSeconds.coerceAtLeast(0))
            .put("eventId", eventId.take(100)))
        // A response without a payment object yields an empty URL rather than null.
        TaxiPortalMeterResult(data.long("fareCents"), data.optJSONObject("payment")?.text("publicUrl").orEmpty())
    }

    suspend fun taxiPaymentLink(jobId: Long): String = businessIo {
        val data = call("service-admin.php", JSONObject().put("action", "paymentLink").put("kind", "job").put("id", jobId))
        data.optJSONObject("payment")?.text("publicUrl").orEmpty()
    }

    suspend fun requestPasswordReset(email: String): String = businessIo {
        call("auth-api.php", JSONObject().put("action", "forgotPassword").put("email", email)).text("message")
    }

    /**
     * The email is written after businessIo returns, in the caller's context rather than inside
     * the block.
     */
    suspend fun whoAmI(): Session = businessIo { whoAmISync() }.also { preferences.edit().putString("actor_email", it.email).apply() }


/*
 * Wraps the server's JSON endpoints for the session, company switching, password change, team,
 * billing, export formats and report options. Most methods send a JSONObject with an "action"
 * through call, then check the reply's fields before building a model, and throw with a
 * user-facing message when a check fails. Password changes are recorded in writes: begin before
 * sending, then complete or uncertain depending on the outcome. requestSession and sessionCookie
 * must still match before the password request goes out.
 */

  /**
   * Any parse failure becomes an ApiException with status 0 and code "invalid_response", so
   * callers see one error shape.
   */
  internal fun whoAmISync(): Session {
    val session = call("auth-api.php", JSONObject().put("action", "whoami"))
    return try {
      SessionContract.parse(session)
    } catch (e: Exception) {
      throw ApiException(0, "invalid_response", "Seja nima veljavnih podatkov o uporabniku in članstvu. Ponovite prijavo.")
    }
  }

  /**
   * The server call is wrapped in runCatching, so local state is still cleared when the network
   * fails.
   */
  suspend fun logout() = withContext(Dispatchers.IO) {
    runCatching { call("auth-api.php", JSONObject().put("action", "logout")) }
    sessionCookie = null
    // The stored session_generation goes up by one, for example from 4 to 5, and apply writes it
    // in the background.
    preferences.edit()
      .remove("actor_email")
      .putLong("session_generation", preferences.getLong("session_generation", 0L) + 1)
      .apply()
    bindCompany(null)
  }

/*
 * Switches the active company for the displayed user. It blocks a second switch with the same key
 * in this process and stores the attempt in preferences, so an interrupted switch is verified
 * before another can start. A fresh attempt stores the target, sends the switch request, then
 * re-reads the session and requires it to show the target. If an attempt is already stored, only
 * that company may be chosen, and the current session decides whether it was applied.
 */
  suspend fun switchOrg(id: Long, displayed: Session): Session = businessIo {
    require(id > 0 && displayed.orgs.any { it.id == id }) { "Izberite podjetje iz potrjenega članstva." }
    // One key per market and user serves as both the in-process lock entry and the preferences
    // slot.
    val key = "company_switch_${market.countryCode}_${displayed.userId}"
    synchronized(DirApi.switchLock) {
        check(DirApi.switching.add(key)) { "Izbira podjetja že poteka." }
    }
    try {
        val current = whoAmISync()
        SessionContract.requireActor(displayed, current)
        val pending = preferences.getLong(key, 0)
        if (pending > 0 && pending != id) {
            throw IllegalArgumentException("Najprej ponovno izberite podjetje #$pending za preverjanje prejšnjega poskusa.")
        }
        if (pending <= 0) {
            require(current.orgs.any { it.id == id }) { "Članstvo v izbranem podjetju ni več veljavno." }
            verifyScope()
            if (current.org.id == id) return@businessIo current
            check(preferences.edit().putLong(key, id).commit()) { "Poskusa ni mogoče varno shraniti." }
            // Failures of the switch request are ignored; the session read back below
            // decides whether the switch was applied.
            kotlin.runCatching {
                call("auth-api.php", JSONObject().put("action", "switchOrg").put("orgId", id))
            }
            verifyScope()
            val verified = whoAmISync()
            SessionContract.requireTarget(displayed, verified, id)
            check(preferences.edit().remove(key).commit())
            return@businessIo verified
        }
        val verified = current
        if (verified.org.id == displayed.org.id && verified.org.id != id) {
            check(preferences.edit().remove(key).commit())
            throw ApiException(409, "switch_not_applied", "Preverjeno: podjetje ni bilo zamenjano. Za nov poskus ga izberite ponovno.")
        }
        SessionContract.requireTarget(displayed, verified, id)
        check(preferences.edit().remove(key).commit())
        return@businessIo verified
    } finally {
        // Releases the in-process entry even when a check throws.
        synchronized(DirApi.switchLock) { DirApi.switching.remove(key) }
    }
  }

  suspend fun changePassword(oldPassword: String, newPassword: String): String = businessIo {
    val currentSession = whoAmISync()
    // A password change still pending in the journal for this session and market blocks a new
    // attempt until its outcome is known.
    if (writes.pending(currentSession, market.countryCode).any {
        it.endpoint == "auth-api.php" && it.action == "changePassword"
      }) {
      error("Najprej preverite izid prejšnje spremembe gesla.")
    }
    // One fresh UUID links the prepare step, the journal entry and the commit.
    val requestUuid = UUID.randomUUID().toString()
    val prepared = call("auth-api.php", JSONObject()
      .put("action", "passwordChangeStatus")
      .put("requestUuid", requestUuid))
    // The prepare reply must echo the UUID, be "ready", carry positive ids and refer to the
    // current company.
    if (prepared.text("requestUuid") != requestUuid ||
      prepared.text("state") != "ready" ||
      prepared.long("userId") <= 0 ||
      prepared.long("orgId") != currentSession.org.id ||
      prepared.long("expectedSessionVersion") <= 0)
      throw IllegalArgumentException("Spremembe gesla ni mogoče varno pripraviti.")
    // The journaled body never holds passwords. They are added only to a copy made from
    // body.toString().
    val body = JSONObject()
      .put("action", "changePassword")
      .put("requestUuid", requestUuid)
      .put("expectedSessionVersion", prepared.long("expectedSessionVersion"))
      .put("userId", prepared.long("userId"))
    val entry = writes.begin(currentSession.org.id, currentSession.email, market.countryCode, "auth-api.php", body)
    try {
      if (requestSession.get() != sessionCookie)
        error("Prijava se je med pripravo spremenila.")
      val confirmation = call("auth-api.php", JSONObject(body.toString())
        .put("oldPassword", oldPassword)
        .put("newPassword", newPassword))
      if (confirmation.text("requestUuid") != requestUuid ||
        confirmation.long("userId") != prepared.long("userId") ||
        confirmation.long("orgId") != currentSession.org.id ||
        confirmation.long("sessionVersion") != prepared.long("expectedSessionVersion") + 1)
        throw IllegalArgumentException("Potrditev spremembe gesla ni veljavna. Preberite izid poskusa.")
      writes.complete(entry)
      confirmation.text("message")
    } catch (exception: Exception) {
      // A 4xx reply, other than invalid_response or request_obsolete, counts as a definite
      // rejection and closes the entry. Anything else, such as a 5xx, a network error or a failed
      // check, leaves it marked uncertain. The exception is rethrown in both cases.
      if (exception is ApiException &&
        exception.status in 400..499 &&
        exception.code !in setOf("invalid_response", "request_obsolete")
      ) {
        writes.complete(entry)
      } else {
        writes.uncertain(entry)
      }
      throw exception
    }
  }

  suspend fun team(): List<TeamMember> = businessIo {
    val users = call("auth-api.php", JSONObject().put("action", "users"))
    // getJSONArray throws if "items" is missing, so a reply with no items fails instead of
    // returning an empty team.
    users.getJSONArray("items").objects().map(JSONObject::toTeamMember)
  }

  suspend fun billing(): BillingSummary = businessIo {
    val billing = call("auth-api.php", JSONObject().put("action", "billing"))
    // "account" and an "addons" array must both be present. A missing "plan" makes getJSONObject
    // throw.
    if (!billing.has("account") || billing.optJSONArray("addons") == null)
      throw IllegalArgumentException("Naročnina ni bila veljavno prebrana. Ponovite branje.")
    val plan = billing.getJSONObject("plan")
    val account = billing.optJSONObject("account") ?: JSONObject()
    val payer = billing.optJSONObject("payer") ?: JSONObject()
    BillingSummary(
      planLabel = plan.text("label").ifBlank { plan.text("plan") },
      status = account.text("status"),
      periodEnd = account.text("periodEnd"),
      priceCents = account.long("priceCents"),
      payerName = payer.text("name").ifBlank { payer.text("payerName") },
      addons = billing.optJSONArray("addons")?.objects().orEmpty().map { item ->
        BillingAddon(
          key = item.text("key").ifBlank { item.text("addon") },
          label = item.text("label").ifBlank { item.text("key") },
          quantity = item.optInt("qty", 1).coerceAtLeast(1),
          deviceIds = item.optJSONArray("deviceIds")?.strings().orEmpty().toSet(),
        )
      },
    )
  }

  suspend fun exportFormats(): List<ExportFormat> = businessIo {
    val typed = getJson("export-admin.php?format=list")
    val formats = typed.optJSONObject("formats") ?: JSONObject()
    // Entries that are not objects are skipped, and "ready" defaults to true when it is absent.
    val result = formats.keys().asSequence().mapNotNull { key ->
      val item = formats.optJSONObject(key) ?: return@mapNotNull null
      ExportFormat(
        key = key,
        label = item.text("label").ifBlank { key },
        extension = item.text("ext").ifBlank { "dat" },
        mimeType = item.text("mime").ifBlank { "application/octet-stream" },
        note = item.text("note"),
        group = item.text("group").ifBlank { "Podatki" },
        ready = !item.has("ready") || item.bool("ready"),
      )
    }.filterNot { it.key == "eslog20" }.toList()
    // An empty list is returned as it is. Otherwise the payment-link formats are added only when
    // that one specific format is present and ready.
    if (result.isEmpty()) result
    else result + PaymentLinkReport.formats.takeIf { formats ->
      result.any { it.key == "cebelca-eracuni" && it.ready }
    }.orEmpty()
  }

  suspend fun businessReportOptions(companyId: Long): BusinessReportOptions = businessIo {
    // The company check runs before and after the request, so options are returned only if it
    // still passes once the reply arrives.
    requireReportCompany(companyId)
    val options = call(
      "report-admin.php",
      JSONObject().put("action", "options"),
      companyId,
    ).let(BusinessReportOptions::parse)
    requireReportCompany(companyId)
    options
  }


/*
 * Wraps the portal's report-admin.php and invoice-admin.php endpoints as suspend calls inside
 * businessIo. Each call builds a JSON request keyed by "action" and parses the reply into model
 * objects. Report calls check before and after the request that the session's company is still the
 * requested one. Report and export files are downloaded into an ExportDocument. Invoice e-mail sending is
 * tracked through IntakeStore: it reserves an entry, marks it "uncertain", calls the portal,
 * re-verifies the actor and the reservation, and only then marks it "sent".
 */

    suspend fun businessReport(companyId: Long, query: BusinessReportQuery): BusinessReportResult = businessIo {
        requireReportCompany(companyId)
        query.validate()
        // The parsed result must be for the same report kind that was asked for, otherwise require
        // throws before the result is returned.
        BusinessReportResult.parse(call("report-admin.php", query.json().put("action", "run"), companyId)).also { result ->
            require(result.report == query.report) { "Portal je vrnil drugo vrsto poročila." }
            // The session may have switched company while the report was running.
            requireReportCompany(companyId)
        }
    }

    suspend fun downloadBusinessReport(companyId: Long, query: BusinessReportQuery, format: String): ExportDocument =
        businessIo {
            query.validate()
            DirApiDownloadBusinessReport(companyId, format, this, query)()
        }

    @Throws(ApiException::class)
    internal fun requireReportCompany(companyId: Long) {
        // Zero or negative ids fail with IllegalArgumentException before any session lookup.
        require(companyId > 0L)
        // The id is compared against the org returned by whoAmISync; a mismatch becomes an
        // ApiException with status 409 and code "org_changed".
        if (whoAmISync().org.id != companyId) {
            throw ApiException(
                409,
                "org_changed",
                "Podjetje v seji se je spremenilo. Osvežite aplikacijo in preverite izbrano podjetje; poročilo ni prikazano.",
            )
        }
    }

    suspend fun downloadExport(
        format: ExportFormat,
        from: String,
        to: String,
        filters: ReportFilters = ReportFilters(),
    ): ExportDocument = businessIo {
        downloadExportDocument(filters, from, to, format)
    }

    suspend fun invoices(search: String = "", status: String = ""): InvoiceListing = businessIo {
        val response = call(
            "invoice-admin.php",
            JSONObject().put("action", "list").put("search", search).put("status", status),
        )
        val items = response.getJSONArray("items").objects().map { it.toInvoice() }.withStornoLinks()
        // A missing premiseDevices array yields an empty list, and optInt gives 0 documents when
        // the count is absent.
        val devices = (response.optJSONArray("premiseDevices")?.objects() ?: emptyList())
            .map {
                PremiseDevice(
                    it.text("premiseId"),
                    it.text("deviceId"),
                    it.optInt("documents"),
                    it.bool("issuable"),
                )
            }
            .filter { it.premiseId.isNotBlank() && it.deviceId.isNotBlank() }
        InvoiceListing(items, devices)
    }

/*
 * Fetches one invoice by positive id and rejects a response whose invoice id differs from the
 * requested one.
 */
    suspend fun invoice(id: Long): Invoice = businessIo {
    require(id > 0) { "Izberite veljaven račun." }
    val payload = JSONObject().put("action", "get").put("id", id)
    val invoice = call("invoice-admin.php", payload).getJSONObject("invoice").toInvoice()
    require(invoice.id == id) { "Portal je vrnil drug račun." }
    invoice
    }

    suspend fun prepareStorno(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "prepareStorno").put("id", id))
            .getJSONObject("invoice")
            .toInvoice()
    }

    suspend fun duplicateInvoice(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "duplicate").put("id", id))
            .getJSONObject("invoice")
            .toInvoice()
    }

/*
 * Saves an invoice via the invoice admin endpoint and returns the stored version.
 */
    suspend fun saveInvoice(invoice: Invoice): Invoice = businessIo {
        call("invoice-admin.php", invoice.toSaveJson().put("action", "save"))
            .getJSONObject("invoice")
            .toInvoice()
    }

    suspend fun invoiceEmailPreview(id: Long, locale: String): InvoiceEmailPreview = businessIo {
        val response = call(
            "invoice-admin.php",
            JSONObject().put("action", "emailPreview").put("id", id).put("locale", locale),
        )
        InvoiceEmailPreview(response.text("to"), response.text("from"), response.text("locale"))
    }

    suspend fun emailInvoice(id: Long, locale: String): String = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "email").put("id", id).put("locale", locale))
            .text("message")
    }

    /** State of an earlier, still pending e-mail attempt for the invoice, or null if there is none. */
    fun invoiceEmailAttempt(s: Session, id: Long): String? {
        // With no pending entry the result is null. A pending entry without a draft is reported as
        // "uncertain".
        if (pendingIntake(s, "invoice-email:$id") == null) return null
        return intakeDraft(s, "invoice-email:$id")?.text("state") ?: "uncertain"
    }

    suspend fun reviewedInvoiceEmail(
        s: Session,
        id: Long,
        locale: String,
        confirmedRepeat: Boolean,
        preview: InvoiceEmailPreview,
    ): String = businessIo {
        verifyInvoiceEmailActor(s)
        val current = invoiceEmailPreview(id, locale)
        // The freshly fetched preview must equal the one the user reviewed, and both addresses
        // must be non-blank.
        require(current == preview && current.to.isNotBlank() && current.from.isNotBlank()) {
            "Prejemnik ali jezik se je spremenil. Znova preglejte potrditev."
        }
        val key = "invoice-email:$id"
        // An earlier pending attempt blocks sending unless confirmedRepeat is true. It is then
        // completed before the new reservation is made.
        pendingIntake(s, key)?.let { previous ->
            require(confirmedRepeat) {
                "Prejšnje pošiljanje je že evidentirano; najprej preglejte prejemnikovo pošto."
            }
            intake.complete(s, market.countryCode, key, previous)
        }
        // The attempt is recorded as uncertain before sending and only marked sent once the portal confirms it.
        val reservation = intake.reserve(s, market.countryCode, key, JSONObject().put("id", id).put("locale", locale))
        intake.saveDraft(s, market.countryCode, key, JSONObject().put("state", "uncertain"))
        val response = call(
            "invoice-admin.php",
            JSONObject().put("action", "email").put("id", id).put("locale", locale),
        )
        // Only a Boolean true "ok" passes; any other reply throws and leaves the draft at
        // "uncertain".
        require(response.get("ok") == true)
        verifyInvoiceEmailActor(s)
        // The stored entry is compared by its string form with this call's reservation. If another
        // attempt replaced it, this throws instead of marking it sent.
        require(pendingIntake(s, key)?.toString() == reservation.toString())
        intake.saveDraft(s, market.countryCode, key, JSONObject().put("state", "sent"))
        // A blank portal message falls back to a fixed confirmation text.
        response.text("message").ifBlank { "Portal je potrdil pošiljanje." }
    }

    /**
     * Runs before and after sending. The live session must be the same actor and org as s and must
     * hold "invoice.write".
     */
    private fun verifyInvoiceEmailActor(s: Session) {
        val session = whoAmISync()
        SessionContract.requireActor(s, session)
        require(session.org.id == s.org.id && "invoice.write" in session.capabilities)
        verifyScope()
    }

/*
 * Recovers invoice, payment and portal-write operations by sending JSON actions through call
 * inside businessIo. Write paths are issuing an invoice, applying stock, setting recurrence,
 * fiscalizing and adding a payment. Read paths re-read the server state. Receipt operations are
 * first checked against the market, the company bound to the thread and the signed-in user.
 * recoverPortalWrite turns a journaled write into a read-only request. It resolves the journal
 * entry only once the response proves the read succeeded.
 */

    /**
     * The payment is added only when one is given and it validates.
     * The result comes from applyInvoiceStock, so the caller gets the invoice as re-read after
     * stock is applied, not the one returned by the issue call.
     */
    suspend fun issueInvoice(id: Long, payment: IssuePayment? = null): Invoice = businessIo {
    val payload = JSONObject().put("action", "issue").put("id", id)
    if (payment != null) {
        payment.validate()
        payload.put("payment", payment.json())
    }
        val invoice = call("invoice-admin.php", payload).getJSONObject("invoice").toInvoice()
        applyInvoiceStock(invoice.id)
    }

    suspend fun invoiceDefaults(): InvoiceDefaults = businessIo {
        InvoiceDefaults.parse(call("invoice-admin.php", JSONObject().put("action", "defaults")))
    }

    /**
     * Two calls in fixed order: applyStock first, whose response is ignored, then get. The
     * returned invoice therefore reflects the stock step.
     */
    suspend fun applyInvoiceStock(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "applyStock").put("id", id))
        call("invoice-admin.php", JSONObject().put("action", "get").put("id", id))
            .getJSONObject("invoice").toInvoice()
    }

/*
 * Sets an invoice's recurrence frequency, rejecting any value outside the four accepted ones
 * before calling.
 */
    suspend fun setRecurrence(id: Long, frequency: String): JSONObject = businessIo {
    require(frequency in setOf("none", "daily", "weekly", "monthly"))
    call("invoice-admin.php", JSONObject()
        .put("action", "setRecurrence").put("id", id).put("frequency", frequency))
    }

    /**
     * Returns the invoice object carried in the fiscalize response itself, without a second read.
     */
    suspend fun fiscalizeInvoice(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "fiscalize").put("id", id))
            .getJSONObject("invoice").toInvoice()
    }

    /**
     * The receipt and operator checks run before call, so no payment is sent for another market, company or
     * user.
     */
    suspend fun addPayment(intent: ManualReceipt): Invoice = businessIo {
        addPaymentInvoice(intent)
    }

    /**
     * Reads back whether a manual receipt was recorded. The server must echo the same requestId
     * and invoiceId and include a receipt key, which may be null. The returned invoice must match
     * the intent's id and currency. Otherwise require throws IllegalArgumentException.
     */
    suspend fun readPaymentRequest(intent: ManualReceipt): ManualReceiptReadback = businessIo {
        requireReceiptOperator(intent)
        val response = call("invoice-admin.php", intent.payload("paymentRequest"))
        require(response.text("requestId") == intent.requestId &&
            response.long("invoiceId") == intent.invoiceId && response.has("receipt")) {
            "Prejem ni bil zanesljivo preverjen."
        }
        val invoice = response.getJSONObject("invoice").toInvoice()
        require(invoice.id == intent.invoiceId && invoice.currency == intent.currency) {
            "Portal je vrnil drug račun."
        }
        // The has check above accepts an explicit null, so isNull separates "no receipt recorded"
        // from a receipt object. Only a present receipt is validated, and it alone sets the
        // readback flag to true.
        val receipt = if (response.isNull("receipt")) null else response.getJSONObject("receipt")
        receipt?.let(intent::validateReceipt)
        ManualReceiptReadback(invoice, receipt != null)
    }

    /**
     * Two requirements are checked in order. First, the intent's market and company must equal
     * this API's market and the thread's bound company. Second, the intent must belong to the
     * current session.
     */
    internal fun requireReceiptOperator(intent: ManualReceipt) {
        require(intent.market == market.countryCode && intent.company == requestCompany.get()) { "Poskus pripada drugemu podjetju." }
        require(intent.belongsTo(whoAmISync(), market.countryCode)) { "Preverjanje prejema zahteva izvirnega uporabnika in podjetje." }
    }

    /**
     * The record must match the session's organisation, the thread's company, the operator email
     * (case-insensitive) and the market. Otherwise nothing is called.
     */
    internal suspend fun recoverPortalWrite(record: PortalWriteJournal.Record): String = businessIo {
        val session = whoAmISync()
        require(record.company == session.org.id &&
            record.company == requestCompany.get() &&
            record.operator.equals(session.email, true) &&
            record.market == market.countryCode) { "Poskus pripada drugi prijavi ali podjetju." }
        // Branch-specific fields are added here during the when. For example, an invoice-admin
        // record with payload id 42 becomes {id: 42, action: "get"}, while id 0 becomes a list
        // request.
        val request = JSONObject()
        // Read-only counterpart of the journaled write, so the saved state is checked instead of resent.
        val action = when (record.endpoint) {
            "invoice-admin.php" -> if (record.payload.long("id") > 0L) { request.put("id", record.payload.long("id")); "get" } else "list"
            "crm-admin.php", "pricelist-admin.php" -> "list"
            "production-admin.php" -> if (record.action in setOf("saveBom", "deleteBom")) "boms" else "orders"
            "workspace-admin.php" -> when (record.action) {
                "createPass" -> "entryBootstrap"
                "createOrder" -> { request.put("workspace", record.payload.text("workspace")); "posBootstrap" }
                else -> "bootstrap"
            }.also { request.put("installationUuid", record.payload.text("installationUuid")) }
            "service-admin.php" -> "bootstrap"
            "auth-api.php" -> "passwordChangeStatus".also {
                // Both the request UUID and the expected session version come from the journaled
                // payload, so the status read targets that same password change.
                request.put("requestUuid", record.payload.text("requestUuid"))
                    .put("expectedSessionVersion", record.payload.long("expectedSessionVersion"))
            }
            "bank-admin.php" -> when (record.action) {
                "fetchMail" -> "mailbox"
                "setCategory" -> "transactionDetail".also { request.put("transactionId", record.payload.long("transactionId")) }
                else -> "overview"
            }
            "settings-admin.php" -> "get"
            else -> throw IllegalStateException("Za ta poskus ni dovoljenega lokalnega preverjanja.")
        }
        // The action is put last, after any branch has added its own fields.
        val response = call(record.endpoint, request.put("action", action))
        // The read counts only if the response carries the section that the action returns.
        val verified = when (action) {
            "get" -> response.optJSONObject(if (record.endpoint == "settings-admin.php") "values" else "invoice") != null
            "posBootstrap" -> response.optJSONArray("orders") != null
            "entryBootstrap" -> response.optJSONArray("passes") != null
            "orders", "boms", "list" -> response.optJSONArray("items") != null
            "transactionDetail" -> response.optJSONObject("transaction") != null
            "mailbox" -> response.has("configured")
            "passwordChangeStatus" -> response.text("requestUuid") == record.payload.text("requestUuid") &&
                response.long("userId") == record.payload.long("userId") && response.long("orgId") == record.company &&
                response.text("state") in setOf("committed", "not_committed", "changed_elsewhere", "superseded")
            "overview" -> response.optJSONObject("metrics") != null
            else -> response.optJSONArray("jobs") != null || response.optJSONArray("workspaceEntitlements") != null
        }
        // Throwing here skips writes.resolve, so the record stays journaled.
        require(verified) { "Shranjeno stanje ni bilo veljavno prebrano. Poskus ostaja zaklenjen." }
        // For settings, the stored values and the attempted values are both parsed with
        // toInvoiceSettings and compared. Only equal results produce the matching message.
        val detail = if (record.endpoint == "settings-admin.php")
            if (response.getJSONObject("values").toInvoiceSettings() == record.payload.getJSONObject("values").toInvoiceSettings())
                " Shranjene nastavitve ustrezajo poskusu." else " Shranjene nastavitve se razlikujejo; ohranjenega vnosa ne ponavljajte brez pregleda."
        else if (action == "passwordChangeStatus") " Stanje spremembe gesla: ${response.text("state")}."
        else " Preglejte trenutni register pred morebitno novo spremembo."
        // Reached only after verification. The write itself is never re-sent.
        writes.resolve(record)
        "Lokalno stanje '${record.action}' je prebrano; sprememba ni bila ponovno poslana.$detail"
    }


/*
 * Every method posts a JSON body whose "action" field picks the operation to one portal script,
 * inside businessIo, and reads its answer from the returned JSON object.
 */

    suspend fun deleteInvoice(id: Long) {
        // With Unit as the block's type, the response of call is discarded, so a delete returns
        // nothing and only reports failure by throwing.
        businessIo<Unit> {
            call("invoice-admin.php", JSONObject().put("action", "delete").put("id", id))
        }
    }

    /**
     * The search text is always sent, even when left at its default, and each element of the
     * "items" array becomes one Partner.
     */
    suspend fun partners(search: String = ""): List<Partner> = businessIo {
        call("crm-admin.php", JSONObject().put("action", "list").put("search", search))
            .getJSONArray("items")
            .objects()
            .map { it.toPartner() }
    }

/*
 * Builds a save request from every partner field, posts it to the CRM admin endpoint and converts
 * the returned partner object back into a Partner.
 */
    /**
     * The returned Partner is rebuilt from the response's "partner" object, not taken from the
     * argument, so callers should keep the returned value.
     */
    suspend fun savePartner(partner: Partner): Partner = businessIo {
    val payload = JSONObject()
        .put("action", "save")
        .put("id", partner.id)
        .put("kind", partner.kind)
        .put("name", partner.name)
        .put("contactName", partner.contactName)
        .put("email", partner.email)
        .put("phone", partner.phone)
        .put("address", partner.address)
        .put("postal", partner.postal)
        .put("city", partner.city)
        .put("country", partner.country)
        .put("countryCode", partner.countryCode)
        .put("taxNo", partner.taxNo)
        .put("vatId", partner.vatId)
        .put("vatRegistered", partner.vatRegistered)
        .put("registrationNo", partner.registrationNo)
        .put("iban", partner.iban)
        .put("defaultPaymentDays", partner.defaultPaymentDays)
        .put("archived", partner.archived)
    // isSupplier is sent only when set, so a null leaves the key out of the payload instead of
    // sending it.
    partner.isSupplier?.let { payload.put("isSupplier", it) }
        call("crm-admin.php", payload)
            .getJSONObject("partner")
            .toPartner()
    }

    suspend fun deletePartner(id: Long) {
        businessIo<Unit> {
            call("crm-admin.php", JSONObject().put("action", "delete").put("id", id))
        }
    }

    // Returns the price list items together with the portal's VAT registration flag.
    suspend fun catalogue(): Pair<List<CatalogueItem>, Boolean> = businessIo {
        val response = call("pricelist-admin.php", JSONObject().put("action", "list"))
        // require throws an IllegalArgumentException with this message when the flag is absent, so
        // a response without it fails instead of being read as not registered.
        require(response.has("vatRegistered")) { "Portal ni potrdil DDV stanja cenika." }
        val items = response.getJSONArray("items").objects().map { it.toCatalogueItem() }
        items to response.bool("vatRegistered")
    }

/*
 * Sends a catalogue item as a save action to the pricelist admin endpoint and returns the server's
 * saved item.
 */
    suspend fun saveCatalogueItem(item: CatalogueItem): CatalogueItem = businessIo {
    val payload = JSONObject()
        .put("action", "save")
        .put("id", item.id)
        .put("code", item.code)
        .put("name", item.name)
        .put("description", item.description)
        .put("category", item.category)
        .put("unit", item.unit)
        .put("unitCents", item.unitCents)
        .put("vatBps", item.vatBps)
        .put("active", item.active)
        .put("trackStock", item.trackStock)
    // getJSONObject throws if the response has no item object.
        call("pricelist-admin.php", payload)
            .getJSONObject("item")
            .toCatalogueItem()
    }

    suspend fun deleteCatalogueItem(id: Long) {
        businessIo<Unit> {
            call("pricelist-admin.php", JSONObject().put("action", "delete").put("id", id))
        }
    }

    suspend fun dashboard(): DashboardStats = businessIo {
        // getJSONObject throws if "stats" is missing, while optInt turns an absent partners or
        // issued count into 0.
        val stats = call("crm-admin.php", JSONObject().put("action", "stats")).getJSONObject("stats")
        DashboardStats(
            stats.optInt("partners"),
            stats.optInt("issued"),
            stats.long("billedCents"),
            stats.long("openCents"),
        )
    }

    suspend fun fursStatus(): FursStatus = businessIo {
        // When the preflight answer has no "furs" object, an empty one is used, so a FursStatus is
        // still built instead of a JSONException.
        val furs = call("invoice-admin.php", JSONObject().put("action", "preflight"))
            .optJSONObject("furs") ?: JSONObject()
        FursStatus(
            // Not ready while the certificate does not match the configured environment.
            furs.bool("ready") && !furs.bool("envCertMismatch"),
            furs.text("environment"),
            furs.text("mode"),
            furs.text("premiseId"),
            furs.text("deviceId"),
            furs.text("certHolder"),
            furs.text("certValidTo"),
            furs.bool("sellerTaxNo"),
            furs.bool("operatorValid"),
            furs.bool("certDirWritable"),
            furs.bool("certConfigured"),
            furs.bool("certParsed"),
            furs.bool("envCertMismatch"),
            furs.text("certError"),
        )
    }

    suspend fun settings(): InvoiceSettings = businessIo {
        call("settings-admin.php", JSONObject().put("action", "get"))
            .getJSONObject("values")
            .toInvoiceSettings()
    }

    suspend fun saveSettings(value: InvoiceSettings): InvoiceSettings = businessIo {
        // The values go through PortalSettingsPolicy.prepare before serialising, and the result is
        // read back from the response's "values" object rather than from the prepared input.
        call(
            "settings-admin.php",
            JSONObject().put("action", "save").put("values", PortalSettingsPolicy.prepare(value).toJson()),
        )
            .getJSONObject("values")
            .toInvoiceSettings()
    }

/*
 * Wraps the bank, stock, workspace and service admin endpoints as suspend functions. Each body
 * runs inside businessIo and sends call a JSON object whose "action" field picks the operation on
 * that endpoint's script. The bank and stock-valuation calls turn the JSON reply into app models.
 * The generic request methods instead return the raw JSONObject, which the caller then reads.
 */

    /**
     * The overview and transactions requests run one after the other in one businessIo block, and
     * the result merges both replies. The reply must contain "metrics" and "balances", or the
     * getters throw JSONException. Each count uses optInt, so a missing count becomes 0.
     */
    suspend fun bankOverview(): BankOverview = businessIo {
        val overview = call("bank-admin.php", JSONObject().put("action", "overview"))
        val transactions = call("bank-admin.php", JSONObject().put("action", "transactions"))
        val metrics = overview.getJSONObject("metrics")
        val balances = overview.getJSONArray("balances").objects().map {
            BankBalance(
                currency = it.text("currency"),
                currentCents = it.long("currentBalanceCents"),
                availableCents = it.long("availableBalanceCents"),
            )
        }
        BankOverview(
            balances = balances,
            metrics = BankMetrics(
                needsAttention = metrics.optInt("needsAttention"),
                suggested = metrics.optInt("suggested"),
                pending = metrics.optInt("pending"),
                transactionsToday = metrics.optInt("transactionsToday"),
            ),
            transactions = transactions.getJSONArray("items").objects().map { it.toBankTransaction() },
        )
    }

    suspend fun bankDetail(id: Long): BankDetail = businessIo {
        val detail = call("bank-admin.php", JSONObject()
            .put("action", "transactionDetail")
            .put("transactionId", id))
        // Missing "allocations" or "documents" arrays become empty lists, but a missing
        // "transaction" object throws.
        BankDetail(
            transaction = detail.getJSONObject("transaction").toBankTransaction(),
            allocations = (detail.optJSONArray("allocations")?.objects() ?: emptyList()).map {
                // Only invoice targets get a numeric invoiceId, and every other type gets 0, while
                // targetId keeps the raw text for all types. A blank label falls back to the
                // type, so a blank "targetLabel" on an "invoice" target shows "invoice".
                BankAllocation(
                    invoiceId = if (it.text("targetType") == "invoice") it.long("targetId") else 0,
                    label = it.text("targetLabel").ifBlank { it.text("targetType") },
                    cents = it.long("amountCents"),
                    targetType = it.text("targetType"),
                    targetId = it.text("targetId"),
                )
            },
            documents = (detail.optJSONArray("documents")?.objects() ?: emptyList()).map {
                BankEvidence(it.long("id"), it.text("filename"), it.text("mime"))
            },
        )
    }

    suspend fun setBankCategory(id: Long, category: String) = businessIo {
        call("bank-admin.php", JSONObject()
            .put("action", "setCategory")
            .put("transactionId", id)
            .put("category", category))
        // The explicit Unit drops the call's reply, so this function returns Unit rather than a
        // JSONObject.
        Unit
    }

    suspend fun bankEvidence(document: BankEvidence): ExportDocument = businessIo {
        val report = call("bank-admin.php", JSONObject()
            .put("action", "evidenceFile")
            .put("documentId", document.id))
        // The file body arrives as base64 text and is decoded with the DEFAULT flag. Malformed
        // text makes Base64.decode throw IllegalArgumentException.
        val file = File.createTempFile("dir-priloga-", "-" + report.text("filename").replace(Regex("[^a-zA-Z0-9._-]"), "-"), documentDir)
        file.writeBytes(android.util.Base64.decode(report.text("contentBase64"), android.util.Base64.DEFAULT))
        ExportDocument(file, report.text("mime"), report.text("filename"))
    }

    suspend fun runBankReconciliation(): String = businessIo {
        // Only the server's "message" text is returned, for display.
        call("bank-admin.php", JSONObject().put("action", "runReconciliation")).text("message")
    }

    suspend fun fetchBankMail(): String = businessIo {
        call("bank-admin.php", JSONObject().put("action", "fetchMail")).text("message")
    }

    suspend fun stockOverview(): StockOverview = businessIo {
        val response = call("stock-admin.php", JSONObject().put("action", "valuation"))
        StockOverview(
            method = response.text("method"),
            methodLabel = response.text("methodLabel"),
            totalCents = response.long("totalCents"),
            negativeStockVarianceCents = response.long("negativeStockVarianceCents"),
            items = (response.optJSONArray("items")?.objects() ?: emptyList()).map { it.toStockItem() },
        )
    }

    /**
     * Copying fields through toString leaves the caller's object unchanged, and the action
     * argument overrides any "action" key in it. For example, fields {"action":"x","sku":7} with
     * action "adjust" send {"action":"adjust","sku":7}.
     */
    suspend fun stockRequest(action: String, fields: JSONObject = JSONObject()): JSONObject = businessIo {
        call("stock-admin.php", JSONObject(fields.toString()).put("action", action))
    }

    suspend fun workspaceRequest(
        action: String,
        installation: String?,
        fields: JSONObject = JSONObject(),
    ): JSONObject = businessIo {
        // When installation is null, org.json's put removes the "installationUuid" key instead of
        // sending a null value.
        call("workspace-admin.php", JSONObject(fields.toString())
            .put("action", action).put("installationUuid", installation))
    }

    suspend fun serviceRequest(action: String, fields: JSONObject = JSONObject()): JSONObject = businessIo {
        call("service-admin.php", JSONObject(fields.toString()).put("action", action))
    }


/*
 * Wraps requests for production orders, invoice shares, support screenshots and invoice PDFs as
 * suspend functions. Most run inside businessIo, while the public invoice PDF download and check
 * switch to Dispatchers.IO directly. Production order requests all post to production-admin.php
 * and pick the operation with the "action" field.
 */

    suspend fun productionOrders(): List<ProductionOrder> = businessIo {
        // Each element of the response's items array becomes one ProductionOrder.
        call("production-admin.php", JSONObject().put("action", "orders")).getJSONArray("items").objects()
            .map { it.toProductionOrder() }
    }

    // Sends a copy of the fields so the caller's object is left unchanged.
    suspend fun productionRequest(action: String, fields: JSONObject = JSONObject()): JSONObject = businessIo {
        // The action is put after copying, so it replaces any "action" key passed in fields.
        call("production-admin.php", JSONObject(fields.toString()).put("action", action))
    }

    /**
     * No fallback is given here, so a blank message is returned as is.
     */
    suspend fun finishProductionOrder(id: Long): String = businessIo {
        call(
                "production-admin.php",
                JSONObject().put("action", "finishOrder").put("id", id)
            ).text("message")
    }

    suspend fun cancelProductionOrder(id: Long): String = businessIo {
        // A blank server message falls back to a fixed confirmation text.
        call(
                "production-admin.php",
                JSONObject().put("action", "cancelOrder").put("id", id)
            ).text("message").ifBlank { "Delovni nalog je preklican." }
    }

    suspend fun createInvoiceShare(id: Long, locale: String = "sl"): InvoiceShare = businessIo {
        requestInvoiceShare(locale, id)
    }

/**
 * Sends one JPEG as multipart/form-data and returns the server's non-blank receiptId. Failures
 * inside the try surface as ApiException.
 */
    suspend fun uploadSupportScreenshot(
        screenshot: SupportScreenshot,
        surface: String,
        diagnostic: String
    ): String = businessIo {
    // These checks run before the try, so a violation is thrown as IllegalArgumentException, not
    // ApiException.
    require(screenshot.mimeType == "image/jpeg") { "Podprti so samo JPG posnetki aplikacije." }
    // 5_242_880 is 5 × 1024 × 1024 bytes, so both an empty screenshot and anything over 5 MiB are
    // rejected before a connection opens.
    require(screenshot.bytes.size in 1..5_242_880) {
        "Posnetek je prevelik za pošiljanje."
    }
    // A random UUID makes it practically impossible for the boundary text to appear inside the
    // JPEG bytes or the text fields.
    val boundary = "dIR-${UUID.randomUUID()}"
    val connection = connection("$baseUrl/api/support-screenshot-admin.php")
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 45_000
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "dIR-Android/0.4.2")
        companyHeader(connection)
        requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
        DataOutputStream(connection.outputStream).use { output ->
            fun field(name: String, value: String) {
                // writeBytes keeps only the low byte of each char, so it is used only for ASCII
                // framing. Field values are written as UTF-8 below.
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                output.write(value.toByteArray(Charsets.UTF_8))
                output.writeBytes("\r\n")
            }
            // Text fields are cut to 64 and 1000 chars before sending.
            field("surface", surface.take(64))
            field("diagnostic", diagnostic.take(1_000))
            output.writeBytes("--$boundary\r\n")
            output.writeBytes(
                "Content-Disposition: form-data; name=\"screenshot\"; filename=\"${screenshot.fileName}\"\r\n",
            )
            output.writeBytes("Content-Type: image/jpeg\r\n\r\n")
            output.write(screenshot.bytes)
            // The trailing "--" after the boundary ends the multipart body.
            output.writeBytes("\r\n--$boundary--\r\n")
        }
        val code = connection.responseCode
        // For non-2xx codes the error stream is read so the server's JSON error can still be
        // parsed. A null stream becomes an empty string, which fails parsing as invalid_response.
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }
        val json = runCatching { JSONObject(text.orEmpty()) }.getOrElse {
            throw ApiException(code, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
        }
        // A 2xx reply still counts as a failure unless the body has "ok": true.
        if (code !in 200..299 || !json.optBoolean("ok", false)) {
            // A 401 clears the stored session before the error is thrown.
            if (code == 401) invalidateSession()
            throw ApiException(
                code,
                json.text("error"),
                json.text("message").ifBlank { "Posnetka ni bilo mogoče poslati." },
            )
        }
        // This runs only after an accepted reply and before the receipt is read.
        verifyScope()
        json.text("receiptId").ifBlank {
            // The IllegalStateException from error() is caught below and rewrapped as a "network"
            // ApiException with code 0.
            error("Potrditev posnetka manjka. Preverite podporo pred ponovnim pošiljanjem.")
        }
    } catch (error: ApiException) {
        // This is rethrown unchanged so the server's code and error key are not replaced by the
        // generic wrapper.
        throw error
    } catch (error: Exception) {
        throw ApiException(0, "network", "Pošiljanje posnetka ni uspelo: ${error.message.orEmpty()}")
    } finally {
        connection.disconnect()
    }
    }

    /**
     * Runs on Dispatchers.IO instead of businessIo.
     */
    suspend fun downloadInvoicePdf(share: InvoiceShare, id: Long): File = withContext(Dispatchers.IO) {
        downloadInvoicePdfFile(share, id)
    }

    suspend fun downloadAuthenticatedInvoicePdf(id: Long, locale: String): File = businessIo {
        fetchAuthenticatedInvoicePdf(id, locale)
    }

    // True when the file starts with the "%PDF-" header.
    internal fun isPdfFile(file: File): Boolean {
        // Files under five bytes cannot hold the header, so no stream is opened.
        if (file.length() < 5L) return false
        return FileInputStream(file).use { input ->
            val header = ByteArray(5)
            var total = 0
            // A read may return fewer bytes than asked, so this loops until five are in or the
            // stream ends.
            while (total < header.size) {
                val read = input.read(header, total, header.size - total)
                if (read < 0) break
                total += read
            }
            // If the stream ends early, total stays below five and the file is not treated as a
            // PDF.
            total == header.size && String(header, Charsets.US_ASCII) == "%PDF-"
        }
    }

// Preveri, ali zaupanja vreden naslov vrne pravo PDF datoteko (tip vsebine in začetni bajti "%PDF-").
    suspend fun verifyPublicInvoicePdf(url: String): Boolean = withContext(Dispatchers.IO) {
    // A URL this check rejects returns false without opening a connection.
    if (!DirApi.isTrustedInvoiceDownload(url)) return@withContext false
    val connection = connection(url)
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/pdf")
        connection.setRequestProperty("User-Agent", "dIR-Android-QR-Check")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext false
        // Parameters such as "; charset=…" are dropped so that only the media type is compared.
        val contentType = connection.contentType?.substringBefore(';')
        if (contentType != "application/pdf") return@withContext false
        connection.inputStream.use { input ->
            val header = ByteArray(5)
            var position = 0
            // read may return fewer bytes than requested, so this loops until five bytes are
            // filled. End of stream before that means the file is not a PDF.
            while (position < header.size) {
                val read = input.read(header, position, header.size - position)
                if (read < 0) return@use false
                position += read
            }
            String(header, Charsets.US_ASCII) == "%PDF-"
        }
    } finally {
        connection.disconnect()
    }
    }

    // Asks the portal for a public share link of the invoice in the given language.
    private fun requestInvoiceShare(locale: String, id: Long): InvoiceShare {
        val response = call("invoice-admin.php", JSONObject().put("action", "share").put("id", id).put("locale", locale))
        return InvoiceShare(response.text("url"), response.text("expiresAt"), response.text("invoiceNumber"))
    }

    // Downloads the invoice PDF with the session cookie and company header into documentDir; a
    // reply that is not a PDF leaves no file behind.
    private fun fetchAuthenticatedInvoicePdf(id: Long, locale: String): File {
        val connection = connection("$baseUrl/api/invoice-document.php?id=$id&download=pdf&lang=${URLEncoder.encode(locale, "UTF-8")}")
        val destination = File.createTempFile("racun-$id-", ".pdf", documentDir)
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 40_000
            connection.setRequestProperty("Accept", "application/pdf")
            connection.setRequestProperty("User-Agent", "dIR-Android")
            companyHeader(connection)
            requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
            val status = connection.responseCode
            if (status == 401) invalidateSession()
            if (status != 200 || connection.contentType?.substringBefore(';') != "application/pdf") {
                throw ApiException(status, "pdf", "PDF dokumenta ni mogoče prenesti.")
            }
            connection.inputStream.use { input -> destination.outputStream().use { input.copyTo(it) } }
            if (!isPdfFile(destination)) throw ApiException(0, "invalid_pdf", "Prenesena datoteka ni veljaven PDF.")
            return destination
        } catch (error: Exception) {
            destination.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

/*
 * Sends JSON POST requests to the server's PHP endpoints and returns the parsed reply, refusing to
 * send or accept a reply when the selected company or session has changed since the request was
 * prepared. Thread-local company, session and scope values are set per request on the calling
 * thread, and `call` compares them with the stored `expected_org` preference and session cookie
 * before sending and again after the reply. Guarded write actions are recorded in a journal before
 * the body is sent and later marked complete or uncertain depending on how the request ended.
 */
    /**
     * Sends a POST request to the server, checks the company and session it was made under, journals
     * guarded writes, reads the reply and maps failures to [ApiException].
     * A reply larger than maxBytes is refused as invalid_response.
     */
    internal fun call(endpoint: String, body: JSONObject, expectedCompanyId: Long? = null, readTimeoutMs: Int = 25_000, maxBytes: Int = Int.MAX_VALUE): JSONObject {
        if (fixture != null) {
            error("Test transport is debug-only.")
        }

        val conn = connection("${baseUrl}/api/$endpoint")
        var journalEntry: PortalWriteJournal.Record? = null
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "dIR-Android")
            val requestAction = body.text("action")
            // These auth actions skip the company and session checks and send a null company id.
            val authAction = endpoint == "auth-api.php" && requestAction in setOf(
                "login",
                "whoami",
                "switchOrg",
                "logout",
                "forgotPassword",
                "changePassword",
            )
            verifyScope()
            if (!authAction) {
                if (requestCompany.get() == null) {
                    throw ApiException(403, "no_org", "Najprej izberite podjetje.")
                }
                // Refuse to send if the selected company or the session changed since the request was prepared.
                val currentSavedOrg = preferences.getLong("expected_org", 0L).takeIf { it > 0L }
                if (requestCompany.get() != currentSavedOrg ||
                    requestSession.get() != sessionCookie
                ) {
                    throw ApiException(
                        409,
                        "request_obsolete",
                        "Podjetje ali prijava se je spremenila. Zahteva ni bila poslana."
                    )
                }
            }
            // An explicit company id takes precedence: with expectedCompanyId null and
            // requestCompany 42, the header gets 42.
            val actingCompanyId = if (authAction) null else expectedCompanyId ?: requestCompany.get()
            companyHeader(conn, actingCompanyId)
            // Scoped requests send the session captured when they were prepared; others send the stored one.
            val sessionHeader = if (requestScope.get() != null) requestSession.get() else sessionCookie
            if (sessionHeader != null) conn.setRequestProperty("Cookie", sessionHeader)
            if (PortalWriteJournal.guarded(endpoint, requestAction)) {
                // Begun before the body is written, so a send that fails partway still leaves a
                // record to resolve; company 0 stands for none.
                journalEntry = writes.begin(
                    requestCompany.get() ?: 0L,
                    preferences.getString("actor_email", "") ?: "",
                    market.countryCode,
                    endpoint,
                    body
                )
            }
            conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body.toString()) }

            verifyScope()
            // Only the first dir_session cookie is kept, without its attributes, and it is stored
            // only after a successful login. Header names are matched without regard to case.
            val cookie = conn.headerFields.filterKeys { "Set-Cookie".equals(it, ignoreCase = true) }.values.flatten()
                .firstOrNull { it.startsWith("dir_session=") }
                ?.substringBefore(';')
            verifyScope()
            val status = conn.responseCode
            // A missing error stream gives an empty body, which fails to parse and becomes
            // invalid_response.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.reader(Charsets.UTF_8)?.buffered()?.use { it.readText() }.orEmpty()
            if (raw.toByteArray(Charsets.UTF_8).size > maxBytes) {
                throw ApiException(status, "invalid_response", "Strežnik je vrnil prevelik odgovor.")
            }
            verifyScope()
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
                ?: throw ApiException(status, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
            if (status !in 200..299 || !parsed.optBoolean("ok", false)) {
                // A 401 clears the stored session before the error is thrown.
                if (status == 401) invalidateSession()
                val message = parsed.text("message").ifBlank { "Zahteva ni uspela (${status})." }
                throw ApiException(status, parsed.text("error"), message)
            }
            if (endpoint == "auth-api.php" && body.text("action") == "login" && cookie != null) {
                sessionCookie = cookie
            }
            // The server may already have applied the request here, so an obsolete result is
            // reported as 409 and the journal entry becomes uncertain.
            if (!authAction) {
                val completionCompanyId = requestCompany.get()
                val completionSavedOrg = preferences.getLong("expected_org", 0L).takeIf { it > 0L }
                if (completionCompanyId != completionSavedOrg || requestSession.get() != sessionCookie) {
                    throw ApiException(
                        409,
                        "request_obsolete",
                        "Podjetje se je med zahtevo spremenilo."
                    )
                }
            }
            // A journaled write is completed only after the reply acknowledges it.
            if (journalEntry != null) PortalWriteJournal.validateAcknowledgement(endpoint, requestAction, parsed)
            journalEntry?.let(writes::complete)
            return parsed
        } catch (error: ApiException) {
            journalEntry?.let {
                // A 4xx other than these codes means the server refused the write, so the entry is
                // complete. A 500, invalid_response or request_obsolete leaves the outcome
                // unknown, so the entry is marked uncertain.
                if (error.status in 400..499 && error.code !in setOf("invalid_response", "request_obsolete")) writes.complete(it) else writes.uncertain(it)
            }
            throw error
        } catch (error: Exception) {
            journalEntry?.let(writes::uncertain)
            // Any other failure, such as an I/O error, becomes status 0 with code network.
            throw ApiException(0, "network", "Povezava z dIR 365 ni uspela: ${error.message.orEmpty()}")
        } finally {
            // Runs on every path, including early throws before the body is sent.
            conn.disconnect()
        }
    }

/*
 * Performs JSON GET requests against the backend API and checks invoice and import links before
 * they are used. getJson builds the URL from the base address, adds headers and the calling
 * thread's session cookie, and turns a non-2xx reply or a reply without ok=true into ApiException.
 * The companion checks return false on any parse failure.
 */
    private fun getJson(endpointAndQuery: String): JSONObject {
        val connection = connection(baseUrl + "/api/" + endpointAndQuery)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "dIR-Android/0.4.13")
            companyHeader(connection)
            requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
            val status = connection.responseCode
            // Error replies are read from errorStream, so the server's error and message fields
            // still reach the caller.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty body, including one from a null stream, fails parsing and is reported as
            // invalid_response with the HTTP status.
            val json = runCatching { JSONObject(raw) }.getOrElse {
                throw ApiException(status, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
            }
            // A 2xx reply with ok missing or false is still a failure. A 401 calls
            // invalidateSession before the exception is thrown.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) invalidateSession()
                val error = json.text("error")
                throw ApiException(status, error, json.text("message").ifBlank { "Zahteva ni uspela ($status)." })
            }
            return json
        } finally {
            // This runs on every path, including after a thrown ApiException.
            connection.disconnect()
        }
    }

    /**
     * Sends a JSON request to a path on the market's portal (for example "/api/v1/bootstrap") with
     * the company header and the request's session cookie, and returns the JSON reply. A non-2xx
     * reply or "ok": false becomes ApiException.
     */
    suspend fun requestJson(method: String, path: String, body: JSONObject? = null): JSONObject = businessIo {
        val connection = connection(baseUrl + path)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "dIR-Android")
            companyHeader(connection)
            requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse {
                throw ApiException(status, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
            }
            if (status !in 200..299 || !json.optBoolean("ok", true)) {
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) invalidateSession()
                throw ApiException(status, json.text("error"), json.text("message").ifBlank { "Zahteva ni uspela ($status)." })
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    suspend fun get(path: String): JSONObject = requestJson("GET", path)

    suspend fun post(path: String, body: JSONObject): JSONObject = requestJson("POST", path, body)

    companion object {
        // Preferences key of the selected market's country code, written by selectMarket.
        private const val MARKET_KEY = "market_country"

        // Keys of company switches running in this process; switchOrg allows one per market and user.
        private val switchLock = Any()
        private val switching = mutableSetOf<String>()

        // Accepts only HTTPS links on a document host to one of the two invoice endpoints with a well-formed token.
        internal fun isTrustedInvoiceDownload(value: String): Boolean = try {
            val url = URL(value)
            // A port of -1 means the link names no explicit port.
            val validDocHost = url.protocol == "https" && DirBrand.documentHosts.contains(url.host.lowercase(Locale.ROOT)) && url.port == -1 && url.ref == null && url.toURI().userInfo == null
            val oldToken = url.path == "/api/invoice-download.php" && url.query?.matches(Regex("t=[A-Za-z0-9_-]{43}")) == true
            val materialToken = url.path == "/api/invoice-document.php" && url.query?.matches(Regex("id=[1-9][0-9]*&t=[a-f0-9]{32}&download=pdf&lang=(sl|en|de|pl|hr)")) == true
            validDocHost && (oldToken || materialToken)
        } catch (_: Throwable) {
            false
        }

        // Accepts only HTTPS links on a document host to /api/doc.php with exactly a positive id and a hex token.
        internal fun isTrustedImportUrl(value: String): Boolean = try {
            val url = URL(value)
            val raw = (url.query ?: "").split('&')
            // Example: "id=5&id=6" has two parts but keys {id}, so it fails. A third parameter
            // fails the size check.
            val params = raw.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            url.protocol == "https" && DirBrand.documentHosts.contains(url.host.lowercase(Locale.ROOT)) && url.port == -1 && url.path == "/api/doc.php" && raw.size == 2 && params.keys == setOf("id", "t") && params["id"]?.toLongOrNull()?.let { it > 0 } == true && params["t"]?.matches(Regex("[a-f0-9]{32}")) == true
        } catch (_: Throwable) {
            false
        }
    }
}
