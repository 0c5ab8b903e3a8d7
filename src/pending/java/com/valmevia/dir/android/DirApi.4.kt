/*
 * Wraps the server's JSON endpoints for the session, company switching, password change, team,
 * billing, export formats and report options. Most methods send a JSONObject with an "action"
 * through call, then check the reply's fields before building a model, and throw with a
 * user-facing message when a check fails. Password changes are recorded in writes: begin before
 * sending, then complete or uncertain depending on the outcome. requestSession and sessionCookie
 * must still match before the password request goes out.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DirApi(
  private val preferences: SharedPreferences,
  private val writes: PortalWriteJournal,
) {
  /**
   * Holds one value per thread; changePassword refuses to send when it no longer equals
   * sessionCookie.
   */
  private val requestSession = ThreadLocal<String>()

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

  /**
   * The live session is fetched again and compared with the one on screen, so the switch only goes
   * ahead if nothing shown is stale.
   */
  suspend fun switchOrg(id: Long, displayed: Session): Session = businessIo {
    val current = whoAmISync()
    if (current.user.status != "active" || current.org.id <= 0)
      throw IllegalArgumentException("Aktivno podjetje ni mogoče potrditi. Ponovite prijavo.")
    // Any difference in plan, trial, price or remaining quota means the subscription changed since
    // it was displayed.
    if (current.org.planKey != displayed.org.planKey ||
      current.org.status != displayed.org.status ||
      current.org.firstPaymentMethod != displayed.org.firstPaymentMethod ||
      current.org.trialEnds != displayed.org.trialEnds ||
      current.org.planLabel != displayed.org.planLabel ||
      current.org.planPriceCents != displayed.org.planPriceCents ||
      current.org.unlimited != displayed.org.unlimited ||
      current.org.remaining != displayed.org.remaining)
      throw IllegalArgumentException("Naročnina se je spremenila med prikazom podatkov. Posodobite prijavo in ponovite.")
    // A change in role, user status or company identity means access itself changed.
    if (current.user.status != displayed.user.status ||
      current.user.role != displayed.user.role ||
      current.org.id != displayed.org.id ||
      current.org.name != displayed.org.name)
      throw IllegalArgumentException("Dostop do izbranega podjetja se je spremenil. Posodobite seznam podjetij.")
    val session = call("auth-api.php", JSONObject().put("action", "switchOrg").put("orgId", id))
    // The orgId is checked both in the raw reply and in the parsed session, and a mismatch in
    // either one aborts.
    if (long(session, "orgId") != id) error("Odgovor ne potrjuje izbranega podjetja")
    val switched = SessionContract.parse(session)
    if (switched.org.id != id) error("Zamenjava podjetja ni bila varno potrjena")
    switched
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
    if (text(prepared, "requestUuid") != requestUuid ||
      text(prepared, "state") != "ready" ||
      long(prepared, "userId") <= 0 ||
      long(prepared, "orgId") != currentSession.org.id ||
      long(prepared, "expectedSessionVersion") <= 0)
      throw IllegalArgumentException("Spremembe gesla ni mogoče varno pripraviti.")
    // The journaled body never holds passwords. They are added only to a copy made from
    // body.toString().
    val body = JSONObject()
      .put("action", "changePassword")
      .put("requestUuid", requestUuid)
      .put("expectedSessionVersion", long(prepared, "expectedSessionVersion"))
      .put("userId", long(prepared, "userId"))
    val entry = writes.begin(currentSession.org.id, currentSession.email, market.countryCode, "auth-api.php", body)
    try {
      if (requestSession.get() != sessionCookie)
        error("Prijava se je med pripravo spremenila.")
      val confirmation = call("auth-api.php", JSONObject(body.toString())
        .put("oldPassword", oldPassword)
        .put("newPassword", newPassword))
      if (text(confirmation, "requestUuid") != requestUuid ||
        long(confirmation, "userId") != long(prepared, "userId") ||
        long(confirmation, "orgId") != currentSession.org.id ||
        long(confirmation, "sessionVersion") != long(prepared, "expectedSessionVersion") + 1)
        throw IllegalArgumentException("Potrditev spremembe gesla ni veljavna. Preberite izid poskusa.")
      writes.complete(entry)
      text(confirmation, "message")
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
      planName = text(plan, "label").ifBlank { text(plan, "plan") },
      status = text(account, "status"),
      periodEnd = text(account, "periodEnd"),
      priceCents = long(account, "priceCents"),
      payerName = text(payer, "name").ifBlank { text(payer, "payerName") },
      addons = billing.optJSONArray("addons")?.objects().orEmpty().map { item ->
        BillingAddon(
          key = text(item, "key").ifBlank { text(item, "addon") },
          label = text(item, "label").ifBlank { text(item, "key") },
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
        label = text(item, "label").ifBlank { key },
        extension = text(item, "ext").ifBlank { "dat" },
        mime = text(item, "mime").ifBlank { "application/octet-stream" },
        note = text(item, "note"),
        group = text(item, "group").ifBlank { "Podatki" },
        ready = !item.has("ready") || bool(item, "ready"),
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

}
