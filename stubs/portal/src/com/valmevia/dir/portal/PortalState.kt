/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * the state it keeps in memory. Users, companies with their members, plans and data, and sessions
 * change with each call; tests may change them too (e.g. a paid plan or a workspace grant).
 */
package com.valmevia.dir.portal

import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class User(val id: Long, var email: String, var name: String, password: String) {
    var active = true
    var platformAdmin = false
    /** Goes up by one with each password change (changePassword / passwordChangeStatus). */
    var sessionVersion = 1L
    private var passwordHash = hash(password)

    fun checkPassword(password: String) = hash(password) == passwordHash
    fun setPassword(password: String) { passwordHash = hash(password) }
    private fun hash(password: String) = MessageDigest.getInstance("SHA-256")
        .digest("$id:$password".toByteArray()).joinToString("") { "%02x".format(it) }
}

/** A purchased add-on as `billing` lists it. */
class Addon(var key: String, var label: String, var qty: Int = 1, val deviceIds: MutableSet<String> = mutableSetOf())

/**
 * A device-workspace grant as `whoami` lists it under `workspaceEntitlements`: [quantity] devices
 * may use it, each once workspace-admin.php has assigned it (assignDevice, releaseDevice).
 */
class WorkspaceGrant(var key: String, var quantity: Int = 1, var status: String = "active", var label: String = key) {
    val assignments = mutableListOf<DeviceAssignment>()
    val assignedDeviceIds: Set<String> get() = assignments.mapTo(linkedSetOf()) { it.installationUuid }
}

/** A grant in use on one installation. */
class DeviceAssignment(val id: Long, val installationUuid: String, val label: String)

class Company(val id: Long, var name: String) {
    /** user id → role (admin, sales, purchases, accountant). */
    val members = linkedMapOf<Long, String>()
    var iconDataUri = ""

    // The plan: unpaid until a test says otherwise — the lowest level, no add-ons, no grants.
    var plan = "me"
    var planLabel = "dIR Me"
    var level = 1
    var invoicesLimit = 0
    var billingStatus = "unpaid"
    var periodEnd = ""
    var priceCents = 0L
    var payerName = ""
    val addons = mutableListOf<Addon>()
    val workspaceGrants = mutableListOf<WorkspaceGrant>()

    // Stored data, in the JSON form that the app reads.
    val settings = JSONObject()
    val invoices = mutableListOf<JSONObject>()
    val partners = mutableListOf<JSONObject>()
    val items = mutableListOf<JSONObject>()
    val bankAccounts = mutableListOf<JSONObject>()
    /** Statements, transactions and the bank mailbox (bank-admin.php). */
    val bank = BankBook()
    /** Supplier invoices as the portal read them (received-invoice-admin.php). */
    val received = ReceivedBook()
    /** The purchase sub-ledger (purchase-admin.php). */
    val purchases = PurchaseBook()
    /** Stock on hand and stocktakes (stock-admin.php), BOMs and production orders (production-admin.php). */
    val stock = StockBook()
    val production = ProductionBook()
    /** FURS: the premise and device that documents are issued on, and the certificate. */
    var fursMode = "on"
    var fursEnvironment = "test"
    var premiseId = "P1"
    var deviceId = "1"
    /** Further FURS-registered premise/device pairs that documents may be issued on. */
    val otherDevices = mutableListOf<Pair<String, String>>()
    var certHolder = ""
    var certValidTo = ""

    /** What [role] may do here; stock and production also need the plan level (2 and 3). */
    fun capabilities(role: String): List<String> = ROLE_CAPABILITIES[role].orEmpty().filter {
        when (it.substringBefore('.')) {
            "stock" -> level >= 2
            "production" -> level >= 3
            else -> true
        }
    }

    companion object {
        val ROLE_CAPABILITIES = mapOf(
            "admin" to listOf(
                "invoice.read", "invoice.write", "partner.write", "item.write", "settings.write", "export.read",
                "bank.read", "bank.write", "received.read", "received.write", "stock.read", "stock.write",
                "production.read", "production.write", "user.read", "billing.read", "service.write",
            ),
            "sales" to listOf("invoice.read", "invoice.write", "partner.write", "item.write", "service.write"),
            "purchases" to listOf("invoice.read", "received.read", "received.write", "bank.read", "stock.read", "stock.write"),
            "accountant" to listOf("invoice.read", "export.read", "bank.read", "received.read", "stock.read", "production.read"),
        )
    }
}

class Session(val token: String, val user: User, var companyId: Long?)

/** The outcome of a committed password change, kept for `passwordChangeStatus` and replays. */
class PasswordChange(val userId: Long, val orgId: Long, val sessionVersion: Long)

class PortalState {
    val users = mutableListOf<User>()
    val companies = mutableListOf<Company>()
    val sessions = mutableMapOf<String, Session>()
    val passwordChanges = mutableMapOf<String, PasswordChange>()
    /** Mail the portal would send (password resets), newest last. */
    val outbox = mutableListOf<String>()
    /** Screenshots sent to support (support-screenshot-admin.php), newest last. */
    val supportScreenshots = mutableListOf<SupportScreenshot>()
    /** The app release the update files (/app/) publish: at first the app's own (AndroidManifest.xml), whose package is not held here. */
    var appRelease: AppRelease? = AppRelease("0.4.13", 46, ByteArray(0))
    private var lastId = 0L
    private val random = SecureRandom()

    fun nextId() = ++lastId
    fun newToken() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun user(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun company(id: Long) = companies.first { it.id == id }
    fun companiesOf(user: User) = companies.filter { user.id in it.members }

    fun addUser(email: String, name: String, password: String) = User(nextId(), email, name, password).also { users += it }

    fun addCompany(name: String, taxNo: String, vararg members: Pair<User, String>) = Company(nextId(), name).also { company ->
        members.forEach { (user, role) -> company.members[user.id] = role }
        company.settings.put("sellerName", name).put("sellerAddress", "Dunajska cesta 1").put("sellerPostal", "1000")
            .put("sellerCity", "Ljubljana").put("sellerCountry", "Slovenija").put("sellerTaxNo", taxNo)
            .put("sellerVatId", "SI$taxNo").put("sellerVatRegistered", true).put("sellerIban", "SI56191000000123438")
            .put("invoiceDefaultDueDays", 8).put("invoiceDefaultVatBps", 2200).put("invoiceNumberFormat", "furs")
            .put("invoiceYearDigits", 4).put("stockEnforceErrors", "1").put("stockCostMethod", "fifo")
        company.bankAccounts += JSONObject().put("id", nextId()).put("label", "Glavni račun")
            .put("iban", "SI56191000000123438").put("isDefault", true)
        company.certHolder = name
        company.certValidTo = java.time.LocalDate.now().plusYears(1).toString()
        companies += company
    }

    companion object {
        const val SEED_EMAIL = "admin@podjetje.test"
        const val SEED_PASSWORD = "Geslo-2024!"

        /** One admin user, a member of two companies (the second for the company switch). */
        fun seeded() = PortalState().apply {
            val admin = addUser(SEED_EMAIL, "Ana Novak", SEED_PASSWORD)
            addCompany("Prvo podjetje d.o.o.", "12345679", admin to "admin")
            addCompany("Drugo podjetje d.o.o.", "87654326", admin to "admin")
        }
    }
}
