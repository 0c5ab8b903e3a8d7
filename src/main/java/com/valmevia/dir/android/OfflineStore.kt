/*
 * Keeps partners, catalogue items, invoices, settings and access passes in one local SQLite
 * database, each record stored whole as JSON next to the few columns used for sorting, filtering
 * and uniqueness. Readers rebuild objects from that JSON and then overwrite the id, and for
 * invoices also number and status, from the columns. Invoices follow a lifecycle: saveInvoice only
 * ever writes drafts, prepareStorno creates a negated draft from an issued invoice, issueInvoice
 * assigns a yearly number, and payments are recorded afterwards. Yearly number counters and seller
 * settings live in the key/value setting table.
 */
package com.valmevia.dir.android

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import org.json.JSONObject

/**
 * Schema version 2; a version 1 database is moved up by onUpgrade.
 */
class OfflineStore(context: Context) :
    SQLiteOpenHelper(context, "dir-standalone.db", null, 2) {

    /**
     * Runs only for a brand-new database, so it builds the full current schema, including the
     * table that onUpgrade adds to older databases.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE partner (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE invoice (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL DEFAULT '', status TEXT NOT NULL, issue_date TEXT NOT NULL, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE setting (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        createAccessPassTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 databases lack access_pass; because the helper uses IF NOT EXISTS, running it
        // again does nothing.
        if (oldVersion < 2) createAccessPassTable(db)
    }

    private fun createAccessPassTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS access_pass (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE, state TEXT NOT NULL, updated_at INTEGER NOT NULL, json TEXT NOT NULL)")
        // The (state, updated_at DESC) index serves lookups by state, newest first.
        db.execSQL("CREATE INDEX IF NOT EXISTS access_pass_state ON access_pass(state, updated_at DESC)")
    }

    /**
     * Ordered by the name column, not by JSON content; the row id replaces any id held in the
     * JSON.
     */
    fun partners(): List<Partner> = readableDatabase.rawQuery("SELECT id,json FROM partner ORDER BY name", null).use {
        buildList { while (it.moveToNext()) add(JSONObject(it.getString(1)).toPartner().copy(id = it.getLong(0))) }
    }

    fun savePartner(value: Partner): Partner {
        require(value.name.isNotBlank()) { "Naziv stranke je obvezen." }
        val json = value.toJson().toString()
        val values = ContentValues().apply { put("name", value.name); put("json", json) }
        // A positive id means an update of that row; 0 or less inserts, and insertOrThrow raises
        // an exception instead of returning -1.
        val id = if (value.id > 0) {
            writableDatabase.update("partner", values, "id=?", arrayOf(value.id.toString())); value.id
        } else writableDatabase.insertOrThrow("partner", null, values)
        return value.copy(id = id)
    }

    fun deletePartner(id: Long) { writableDatabase.delete("partner", "id=?", arrayOf(id.toString())) }

    /**
     * Same pattern as partners: the JSON is the payload and the column id is authoritative.
     */
    fun catalogue(): List<CatalogueItem> = readableDatabase.rawQuery("SELECT id,json FROM item ORDER BY name", null).use {
        buildList { while (it.moveToNext()) add(JSONObject(it.getString(1)).toCatalogueItem().copy(id = it.getLong(0))) }
    }

    fun saveItem(value: CatalogueItem): CatalogueItem {
        require(value.name.isNotBlank()) { "Naziv postavke je obvezen." }
        val values = ContentValues().apply { put("name", value.name); put("json", value.toJson().toString()) }
        val id = if (value.id > 0) {
            writableDatabase.update("item", values, "id=?", arrayOf(value.id.toString())); value.id
        } else writableDatabase.insertOrThrow("item", null, values)
        return value.copy(id = id)
    }

    fun deleteItem(id: Long) { writableDatabase.delete("item", "id=?", arrayOf(id.toString())) }

    /**
     * The number and status columns override the JSON values. issue_date holds
     * LocalDate.toString() text (yyyy-MM-dd), so sorting it as text is chronological; ties fall
     * back to newest id. The list then goes through withStornoLinks.
     */
    fun invoices(): List<Invoice> = readableDatabase.rawQuery("SELECT id,json,number,status FROM invoice ORDER BY issue_date DESC,id DESC", null).use {
        buildList {
            while (it.moveToNext()) add(JSONObject(it.getString(1)).toInvoice().copy(
                id = it.getLong(0),
                number = it.getString(2),
                status = it.getString(3),
            ))
        }
    }.withStornoLinks()

    /**
     * Reads one row without withStornoLinks; issueInvoice uses it for the document and its storno
     * source.
     */
    private fun rawInvoice(id: Long): Invoice? = readableDatabase
        .rawQuery("SELECT json,number,status FROM invoice WHERE id=?", arrayOf(id.toString()))
        .use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)).toInvoice().copy(
            id = id,
            number = cursor.getString(1),
            status = cursor.getString(2),
        ) else null }

    /**
     * Goes through invoices(), so the result has passed through withStornoLinks, unlike
     * rawInvoice.
     */
    fun invoice(id: Long): Invoice? = invoices().firstOrNull { it.id == id }

    fun prepareStorno(id: Long): Invoice {
        // Any failed require throws before insertOrThrow, and the finally block ends the
        // transaction without marking it successful, so nothing is kept.
        writableDatabase.beginTransaction()
        try {
            val source = invoice(id) ?: error("Računa ni.")
            require(source.status == "issued" && source.docType == "invoice" && source.grossCents > 0) {
                "Stornirati je mogoče samo izdan račun s pozitivnim zneskom."
            }
            require(source.paidCents == 0L) { "Plačanega računa ni mogoče stornirati." }
            require(source.canPrepareFullStorno) {
                "Račun ima finančni popravek; celoten storno bi lahko podvojil zmanjšanje. Najprej preverite povezane dokumente."
            }
            require(source.stornoId == 0L) { "Storno za ta račun že obstaja." }
            // Storno lines are new lines with the quantity negated
            val lines = source.lines.map {
                // A quantity of 2.50 becomes -2.5, and 100 becomes -100 (toPlainString avoids
                // -1E+2); text that is not a number aborts the storno.
                it.copy(id = 0, quantity = it.quantity.toBigDecimalOrNull()?.negate()?.stripTrailingZeros()?.toPlainString() ?: error("Neveljavna količina postavke."))
            }
            // After negation, the line totals must add up to exactly minus the source gross, or
            // the storno is refused.
            require(lines.sumOf { it.grossCents } == -source.grossCents) { "Zneska storna ni mogoče natančno uskladiti; uporabite portal." }
            // The draft copies the source, including its seller snapshot, but clears the number,
            // payments and VAT result, and links back through reversesInvoiceId.
            val draft = source.copy(
                id = 0, number = "", docType = "storno", status = "draft",
                issueDate = LocalDate.now().toString(), paidCents = 0,
                vatOutcome = "", vatPreference = "", vatMessage = "",
                reversesInvoiceId = source.id, stornoId = 0, stornoNumber = "", lines = lines, netCents = -source.netCents,
                vatCents = -source.vatCents, grossCents = -source.grossCents,
            )
            val values = ContentValues().apply {
                put("number", ""); put("status", "draft"); put("issue_date", draft.issueDate)
                put("json", draft.toDbJson().toString())
            }
            // Committed only after the insert succeeds; the returned draft carries the new row id.
            return draft.copy(id = writableDatabase.insertOrThrow("invoice", null, values)).also {
                writableDatabase.setTransactionSuccessful()
            }
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun saveInvoice(value: Invoice): Invoice {
        require(value.docType != "storno") {
            "Storno osnutka ni mogoče spreminjati."
        }
        if (value.id > 0) {
            val current = invoice(value.id)
            // Issued documents are frozen. An id whose row no longer exists passes this check,
            // because current is then null.
            check(current?.status != "issued") { "Izdanega dokumenta ni mogoče spreminjati." }
        }
        require(value.recipientName.isNotBlank()) { "Prejemnik je obvezen." }
        require(value.lines.any { it.description.isNotBlank() }) { "Dodajte vsaj eno postavko." }
        // Lines without a description are dropped, and totals are summed again from the remaining
        // lines. Example: lines of 1000 and 250 gross plus one blank line give grossCents 1250.
        val lines = value.lines.filter { it.description.isNotBlank() }
        val normalized = value.copy(
            lines = lines,
            netCents = lines.sumOf { it.netCents },
            vatCents = lines.sumOf { it.vatCents },
            grossCents = lines.sumOf { it.grossCents },
        )
        val values = ContentValues().apply {
            put("number", normalized.number)
            // This method always stores and returns a draft, whatever status the caller passed.
            put("status", "draft")
            put("issue_date", normalized.issueDate)
            put("json", normalized.toDbJson().toString())
        }
        val id = if (normalized.id > 0) {
            require(writableDatabase.update("invoice", values, "id=?", arrayOf(normalized.id.toString())) == 1) {
                "Dokumenta ni."
            }
            normalized.id
        } else writableDatabase.insertOrThrow("invoice", null, values)
        return normalized.copy(id = id, status = "draft")
    }

    fun issueInvoice(id: Long, seller: InvoiceSettings): Invoice {
        writableDatabase.beginTransaction()
        try {
            val current = rawInvoice(id) ?: error("Dokumenta ni.")
            // Issuing is idempotent: an already issued document comes back unchanged, and the
            // empty transaction is committed.
            if (!current.isDraft) {
                writableDatabase.setTransactionSuccessful()
                return current
            }
            if (current.docType == "storno") {
                val source = rawInvoice(current.reversesInvoiceId) ?: error("Izvornega računa ni.")
                require(source.status == "issued" && source.docType == "invoice" && source.paidCents == 0L) {
                    "Izvornega računa ni več mogoče stornirati."
                }
                // All three totals must still be exact negatives of the source at issue time,
                // because the draft could have been prepared earlier.
                require(
                    current.grossCents == -source.grossCents && current.netCents == -source.netCents && current.vatCents == -source.vatCents,
                ) { "Storno znesek se ne ujema z izvornim računom." }
                // Refuses a second storno for the same source, ignoring only this document itself.
                require(invoices().none { it.isStorno && it.reversesInvoiceId == source.id && it.id != id }) {
                    "Storno za ta račun že obstaja."
                }
            }
            // Numbers run per year of the issue date: YYYY-NNNNN
            val year = current.issueDate.take(4).toIntOrNull() ?: LocalDate.now().year
            // Each year has its own counter under key "next-<year>", starting at 1. If next-Y
            // holds 7, the number is Y-00007 and 8 is stored; the year comes from the issue date's
            // first four characters.
            val next = setting("next-$year")?.toLongOrNull() ?: 1
            val number = "$year-${next.toString().padStart(5, '0')}"
            val sellerSnapshot = when {
                // A storno keeps the seller snapshot copied from its source, and uses the current
                // settings only when that snapshot is null.
                current.docType == "storno" -> current.sellerSnapshot ?: seller
                else -> seller
            }
            val issued = current.copy(
                number = number,
                status = "issued",
                vatOutcome = "not_required",
                sellerSnapshot = sellerSnapshot,
            )
            // The number and status columns and the JSON are written together, and the counter is
            // bumped in the same transaction, so a failure rolls back both.
            writableDatabase.update("invoice", ContentValues().apply {
                put("number", number); put("status", "issued"); put("json", issued.toDbJson().toString())
            }, "id=?", arrayOf(id.toString()))
            putSetting("next-$year", (next + 1).toString())
            writableDatabase.setTransactionSuccessful()
            return issued
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun markPaid(id: Long, cents: Long): Invoice {
        // cents is the target paid total, not an increment. With 3000 already paid, cents 5000
        // adds a 2000 payment dated today, while cents 2000 changes nothing.
        val current = invoice(id) ?: error("Dokumenta ni.")
        require(current.acceptsPayments) { "Storniranega računa ni mogoče označiti kot plačanega." }
        val missing = cents - current.paidCents
        return if (missing > 0) addPayment(id, missing, LocalDate.now().toString(), current.paymentMethod, "") else current
    }

    fun addPayment(
        id: Long, amountCents: Long, paidOn: String, method: String, reference: String,
    ): Invoice {
        require(amountCents > 0) { "Znesek plačila mora biti večji od 0." }
        require(method in setOf("transfer", "cash", "card", "revolut", "other")) { "Neveljaven način plačila." }
        // Rejects a paidOn that is not an ISO date by throwing before any transaction opens.
        LocalDate.parse(paidOn)
        writableDatabase.beginTransaction()
        try {
            val current = invoice(id) ?: error("Računa ni.")
            require(current.acceptsPayments && current.docType == "invoice") {
                "Plačilo je mogoče dodati le izdanemu, nestorniranemu računu."
            }
            // A payment may not exceed the invoice's openCents.
            require(amountCents <= current.openCents) { "Znesek presega odprti znesek računa." }
            val payment = InvoicePayment(
                id = (current.payments.maxOfOrNull(InvoicePayment::id) ?: 0L) + 1,
                paidOn = paidOn,
                amountCents = amountCents,
                method = method,
                reference = reference.trim(),
            )
            val updated = current.copy(payments = current.payments + payment, paidCents = current.paidCents + amountCents)
            // Only the JSON is rewritten; payments and paidCents have no columns of their own.
            writableDatabase.update("invoice", ContentValues().apply { put("json", updated.toDbJson().toString()) }, "id=?", arrayOf(id.toString()))
            writableDatabase.setTransactionSuccessful()
            return updated
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun deleteInvoice(id: Long) {
        val current = invoice(id)
        // Also fails when the invoice does not exist, because null does not equal true.
        require(current?.isDraft == true) { "Izdanega dokumenta ni mogoče izbrisati." }
        writableDatabase.delete("invoice", "id=?", arrayOf(id.toString()))
    }

    fun stats(): DashboardStats {
        // Drafts are left out; the totals sum gross and openCents over all non-draft documents,
        // stornos included.
        val all = invoices().filter { !it.isDraft }
        return DashboardStats(partners().size, all.size, all.sumOf(Invoice::grossCents), all.sumOf(Invoice::openCents))
    }

    /**
     * Newest first by the time of the last save, with ties broken by id.
     */
    fun accessPasses(): List<AccessPass> = readableDatabase
        .rawQuery("SELECT id,json FROM access_pass ORDER BY updated_at DESC,id DESC", null)
        .use { cursor ->
            buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(1)).toAccessPass().copy(id = cursor.getLong(0))) }
        }

    /**
     * token is UNIQUE, so there is at most one match.
     */
    fun accessPassByToken(token: String): AccessPass? = readableDatabase
        .rawQuery("SELECT id,json FROM access_pass WHERE token=?", arrayOf(token))
        .use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(1)).toAccessPass().copy(id = cursor.getLong(0)) else null }

    fun saveAccessPass(value: AccessPass): AccessPass {
        // Requires a token of at least 24 characters; a duplicate token makes insertOrThrow fail
        // on the UNIQUE constraint.
        require(value.token.length >= 24) { "Varnostna oznaka prepustnice ni veljavna." }
        val json = value.toJson().toString()
        val values = ContentValues().apply {
            put("token", value.token)
            put("state", value.state.name)
            // Every save sets updated_at to now, which moves the pass to the front of
            // accessPasses().
            put("updated_at", System.currentTimeMillis())
            put("json", json)
        }
        val id = if (value.id > 0) {
            // An update must touch exactly one row, so saving with an id that is not in the table
            // is refused.
            require(writableDatabase.update("access_pass", values, "id=?", arrayOf(value.id.toString())) == 1) {
                "Prepustnica ne obstaja."
            }
            value.id
        } else writableDatabase.insertOrThrow("access_pass", null, values)
        return value.copy(id = id)
    }

    /**
     * Takes in a pass link that came from outside (dir://pass/<token>). Passes live only in this
     * phone's register, so an unknown token, a pass of another kind than expectedKind (null takes
     * either) or, with enforceCurrentTenant, a pass of an organisation other than this store's own
     * (0, no session) gives null. A pass without an e-mail gets the receiver's; the save puts it
     * first in accessPasses().
     */
    fun saveIncomingAccessPass(token: String, email: String, expectedKind: AccessPassKind?, enforceCurrentTenant: Boolean): AccessPass? {
        val pass = accessPassByToken(token) ?: return null
        if (expectedKind != null && pass.kind != expectedKind || enforceCurrentTenant && pass.organisationId != 0L) return null
        return saveAccessPass(pass.copy(email = pass.email.ifBlank { email }))
    }

    /**
     * A missing or unparsable stored JSON falls back to the default InvoiceSettings.
     */
    fun invoiceSettings(): InvoiceSettings = setting("invoice-settings")
        ?.let { runCatching { JSONObject(it).toInvoiceSettings() }.getOrNull() } ?: InvoiceSettings()

    fun saveInvoiceSettings(value: InvoiceSettings) {
        require(value.sellerName.isNotBlank()) { "Naziv izdajatelja je obvezen." }
        // The due-days default must be 0 to 365, and invoiceDefaultVatBps 0 to 10 000.
        require(value.invoiceDefaultDueDays in 0..365) { "Rok plačila mora biti med 0 in 365 dni." }
        require(value.invoiceDefaultVatBps in 0..10_000) { "Stopnja DDV ni veljavna." }
        putSetting("invoice-settings", value.toJson().toString())
    }

    fun setting(key: String): String? = readableDatabase
        .rawQuery("SELECT v FROM setting WHERE k=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun putSetting(key: String, value: String) {
        // CONFLICT_REPLACE turns the insert into an upsert on the k primary key, which is how the
        // yearly counters advance.
        writableDatabase.insertWithOnConflict(
            "setting", null, ContentValues().apply { put("k", key); put("v", value) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }
}
