/*
 * Turns the portal's session JSON into a Session and checks later server confirmations against an
 * earlier session. Any missing or malformed field makes it throw, either through require or
 * through org.json's own exceptions. parse reads the user, the membership list, the capability
 * strings, the active organization with its plan, the level and the workspace grants. It relies on
 * private helpers for organizations, positive ids and strict strings. requireTarget runs
 * requireActor first, so a confirmation must match both the user and the chosen organization.
 */
package com.valmevia.dir.android

import org.json.JSONObject

/**
 * Parses and validates the portal session envelope: the user, the confirmed
 * organizations, the active organization with its plan, the capability set
 * and the workspace entitlements.
 */
internal object SessionContract {
  fun parse(root: JSONObject): Session {
    // opt returns the raw value, so only a JSON boolean true passes; the string "true" or a
    // missing key fails.
    require(root.opt("ok") == true)
    val user = root.getJSONObject("user")
    val userId = user.positiveId("id")
    val email = user.string("email")
    require(email.isNotBlank())
    val name = user.string("name")
    val orgsJson = root.getJSONArray("orgs")
    val orgs = (0 until orgsJson.length()).map { orgsJson.getJSONObject(it).org() }
    // Duplicate organization ids fail, so each id in orgs names exactly one membership.
    require(orgs.map { it.id }.distinct().size == orgs.size)
    val canJson = root.getJSONArray("can")
    val capabilities = (0 until canJson.length()).map {
      val capability = canJson.get(it)
      require(capability is String)
      capability
    }.toSet()
    // Both keys must be present even when their value is null; a missing key fails instead of
    // meaning "no organization".
    require(root.has("org") && root.has("plan"))
    val active = if (root.isNull("org")) null else root.getJSONObject("org").org()
    // With an active organization it must be == to a listed membership; without one, capabilities
    // must be empty and plan must be null.
    if (active != null) require(orgs.any { it == active }) {
      "Aktivno podjetje ni potrjeno članstvo."
    } else {
      require(capabilities.isEmpty() && root.isNull("plan")) {
        "Seja brez podjetja ne sme imeti poslovnih pravic."
      }
    }
    // With no active organization an empty object is used, so the invoice counts come out as 0.
    val plan = if (active == null) JSONObject() else root.getJSONObject("plan")
    // Accepts a number or numeric string such as 2 or "2"; 2.0 becomes "2.0" and fails, as does 4.
    val level = root.get("level").toString().toIntOrNull()
    require(level != null && level in 1..3)
    require(root.opt("platformAdmin") is Boolean)
    // Every workspace entry must carry a string key, string device ids and a string status.
    val entJson = root.getJSONArray("workspaceEntitlements")
    val workspaceGrants = (0 until entJson.length()).map {
      val item = entJson.getJSONObject(it)
      WorkspaceGrant(
        key = item.string("key"),
        assignedDeviceIds = item.getJSONArray("assignedDeviceIds").let { ids ->
          (0 until ids.length()).map { index ->
            val value = ids.get(index)
            require(value is String)
            value
          }.toSet()
        },
        status = item.string("status"),
      )
    }
    require(active != null || workspaceGrants.isEmpty()) {
      "Seja brez podjetja ne sme imeti dodeljenih delovnih okolij."
    }
    // With no active organization, org gets id 0, which requireTarget's target > 0 check never
    // accepts. Camel-case plan keys win over snake_case ones.
    return Session(
      email = email,
      name = name,
      org = active ?: Org(0, "Izberite podjetje", "", ""),
      orgs = orgs,
      capabilities = capabilities,
      level = level,
      planLabel = plan.text("label").ifBlank { plan.text("plan") },
      invoicesUsed = plan.optInt("invoicesUsed", plan.optInt("invoices_used")),
      invoicesLimit = plan.optInt("invoicesLimit", plan.optInt("invoices_limit")),
      platformAdmin = root.getBoolean("platformAdmin"),
      workspaceGrants = workspaceGrants,
      userId = userId,
    )
  }

  /** Server confirmation must describe the same authenticated actor. */
  fun requireActor(expected: Session, actual: Session) {
    // userId > 0 rejects an unset expected id, and emails compare case-insensitively.
    require(
      expected.userId > 0 &&
        expected.userId == actual.userId &&
        expected.email.equals(actual.email, ignoreCase = true),
    ) { "Uporabnik se je spremenil. Izbira podjetja ni potrjena." }
  }

  /** Confirm the target belongs to the same actor and that the server
   * returned a real target organization from the same approved list. */
  fun requireTarget(expected: Session, actual: Session, target: Long) {
    requireActor(expected, actual)
    require(
      target > 0 && actual.org.id == target && actual.orgs.any { it.id == target },
    ) { "Izbira podjetja ni potrjena. Prikazano podjetje ostaja nespremenjeno." }
  }

  private fun JSONObject.org(): Org {
    val id = positiveId("id")
    val name = string("name")
    require(name.isNotBlank())
    val role = string("role")
    // Any role outside these four fails the whole parse.
    require(role in setOf("admin", "sales", "purchases", "accountant"))
    val plan = string("plan")
    require(plan.isNotBlank())
    return Org(
      id = id,
      name = name,
      role = role,
      plan = plan,
      iconDataUri = text("iconDataUri").ifBlank { text("icon_data_uri") },
    )
  }

  /**
   * Accepts 42 or "42"; 0, negatives, 4.5 and non-numeric text all throw.
   */
  private fun JSONObject.positiveId(key: String): Long =
    get(key).toString().toLongOrNull()?.takeIf { it > 0 }
      ?: throw IllegalArgumentException("Failed requirement.")

  /**
   * Strict: numbers or JSON null are not converted to text but throw.
   */
  private fun JSONObject.string(key: String): String {
    val value = get(key)
    require(value is String)
    return value
  }
}
