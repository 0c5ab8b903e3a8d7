/*
 * Converts JSON objects to the app's invoicing, partner, catalogue, stock, team and access-pass
 * models and back. Every reader goes through the lenient helpers text, long and bool, which turn a
 * missing, null or mistyped value into an empty string, 0 or false, and then fills in defaults
 * such as "Slovenija", "kos", "EUR" or "transfer". Each writer uses the key names its matching
 * reader expects, so a written object can be read back. toSaveJson holds the editable invoice
 * fields, and toDbJson builds on it by adding the number, status, totals, payments and other
 * server-side state.
 */
package com.valmevia.dir.android

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the line's id, service code, quantity and discount, and takes everything else from the
 * catalogue item. A blank item description falls back to the item name. unitMills is derived from
 * cents, so 1250 cents becomes 12500 mills. When allowVat is false, vatBps is forced to 0 whatever
 * the item carries. An item id of 0 or less leaves itemId null.
 */
fun InvoiceLine.withCatalogueItem(item: CatalogueItem, allowVat: Boolean): InvoiceLine =
    copy(
        id,
        description = item.description.ifBlank { item.name },
        serviceCode,
        quantity,
        unit = item.unit,
        unitCents = item.unitCents,
        unitMills = item.unitCents * 10,
        discountBps,
        vatBps = if (allowVat) item.vatBps else 0,
        itemId = item.id.takeIf { it > 0 },
        // The line's last field is cleared when a catalogue item is applied
        null,
    )

/**
 * The numeric settings are read as text and then parsed, so both 14 and "14" give 14. Any text
 * that is not an integer falls back to the default: 8 due days, 0 VAT bps and 4 year digits.
 * stockEnforceErrors is true when the key is absent. When the key is present it goes through bool,
 * so the "0" that toJson writes reads back as false.
 */
fun JSONObject.toInvoiceSettings(): InvoiceSettings = InvoiceSettings(
    sellerName = text("sellerName"),
    sellerAddress = text("sellerAddress"),
    sellerPostal = text("sellerPostal"),
    sellerCity = text("sellerCity"),
    sellerCountry = text("sellerCountry").ifBlank { "Slovenija" },
    sellerTaxNo = text("sellerTaxNo"),
    sellerVatId = text("sellerVatId"),
    sellerVatRegistered = bool("sellerVatRegistered"),
    sellerRegistrationNo = text("sellerRegistrationNo"),
    sellerIban = text("sellerIban"),
    sellerBic = text("sellerBic"),
    sellerEmail = text("sellerEmail"),
    sellerPhone = text("sellerPhone"),
    sellerResponsiblePerson = text("sellerResponsiblePerson"),
    sellerVatExemptNote = text("sellerVatExemptNote").ifBlank { "DDV ni obračunan v skladu s 1. odstavkom 94. člena ZDDV-1." },
    invoiceFooterNote = text("invoiceFooterNote"),
    invoiceIntroNote = text("invoiceIntroNote"),
    invoiceDefaultDueDays = text("invoiceDefaultDueDays").toIntOrNull() ?: 8,
    invoiceDefaultVatBps = text("invoiceDefaultVatBps").toIntOrNull() ?: 0,
    invoiceNumberFormat = text("invoiceNumberFormat").ifBlank { "furs" },
    invoiceYearDigits = text("invoiceYearDigits").toIntOrNull() ?: 4,
    stockEnforceErrors = !has("stockEnforceErrors") || bool("stockEnforceErrors"),
    stockCostMethod = text("stockCostMethod").ifBlank { "fifo" },
)

/**
 * The presence of the sellerName key, even with an empty value, decides that the object has the
 * settings shape. Without that key, the snake_case names used in issued-invoice snapshots are read
 * instead. Fields that are not listed here keep the defaults of InvoiceSettings.
 */
fun JSONObject.toIssuedSellerSettings(): InvoiceSettings =
    if (has("sellerName")) toInvoiceSettings() else InvoiceSettings(
        sellerName = text("name"),
        sellerAddress = text("address"),
        sellerPostal = text("postal"),
        sellerCity = text("city"),
        sellerCountry = text("country").ifBlank { "Slovenija" },
        sellerTaxNo = text("tax_no"),
        sellerVatId = text("vat_id"),
        sellerVatRegistered = bool("vat_registered"),
        sellerRegistrationNo = text("registration_no"),
        sellerIban = text("iban"),
        sellerBic = text("bic"),
        sellerEmail = text("email"),
        sellerPhone = text("phone"),
        sellerResponsiblePerson = text("responsible_person"),
        sellerVatExemptNote = text("vat_exempt_note").ifBlank { "DDV ni obračunan v skladu s 1. odstavkom 94. člena ZDDV-1." },
        invoiceFooterNote = text("footer_note"),
    )

/**
 * valueOf throws on an unknown or blank name. runCatching turns that into the fallbacks Event and
 * New, so a pass with an unrecognised kind still loads. The timestamp and cent fields go through
 * long, and the counters go through optInt, so any missing value becomes 0.
 */
fun JSONObject.toAccessPass(): AccessPass = AccessPass(
    id = long("id"),
    token = text("token"),
    organisationId = long("organisationId"),
    invoiceId = long("invoiceId"),
    invoiceNumber = text("invoiceNumber"),
    kind = runCatching { AccessPassKind.valueOf(text("kind")) }.getOrDefault(AccessPassKind.Event),
    title = text("title"),
    holder = text("holder"),
    email = text("email"),
    licensePlate = text("licensePlate"),
    state = runCatching { AccessPassState.valueOf(text("state")) }.getOrDefault(AccessPassState.New),
    createdAt = long("createdAt"),
    enteredAt = long("enteredAt"),
    breakStartedAt = long("breakStartedAt"),
    closedAt = long("closedAt"),
    reentries = optInt("reentries"),
    includedMinutes = optInt("includedMinutes"),
    extraHourCents = long("extraHourCents"),
    paidExtraCents = long("paidExtraCents"),
    surchargeInvoiceNumber = text("surchargeInvoiceNumber"),
)

/**
 * Enums are written by name, which is exactly what valueOf in toAccessPass expects. The key set
 * matches the reader one to one.
 */
fun AccessPass.toJson(): JSONObject = JSONObject()
    .put("id", id).put("token", token).put("organisationId", organisationId)
    .put("invoiceId", invoiceId).put("invoiceNumber", invoiceNumber).put("kind", kind.name)
    .put("title", title).put("holder", holder).put("email", email)
    .put("licensePlate", licensePlate).put("state", state.name)
    .put("createdAt", createdAt).put("enteredAt", enteredAt)
    .put("breakStartedAt", breakStartedAt).put("closedAt", closedAt)
    .put("reentries", reentries).put("includedMinutes", includedMinutes)
    .put("extraHourCents", extraHourCents).put("paidExtraCents", paidExtraCents)
    .put("surchargeInvoiceNumber", surchargeInvoiceNumber)

/**
 * stockEnforceErrors is written as the string "1" or "0", and bool on the reading side accepts
 * both. The numeric settings are written as JSON numbers. toInvoiceSettings reads them through
 * optString, which returns their text for toIntOrNull to parse.
 */
fun InvoiceSettings.toJson(): JSONObject = JSONObject()
    .put("stockEnforceErrors", if (stockEnforceErrors) "1" else "0")
    .put("sellerName", sellerName).put("sellerAddress", sellerAddress)
    .put("sellerPostal", sellerPostal).put("sellerCity", sellerCity)
    .put("sellerCountry", sellerCountry).put("sellerTaxNo", sellerTaxNo)
    .put("sellerVatId", sellerVatId).put("sellerVatRegistered", sellerVatRegistered)
    .put("sellerRegistrationNo", sellerRegistrationNo).put("sellerIban", sellerIban)
    .put("sellerBic", sellerBic).put("sellerEmail", sellerEmail)
    .put("sellerPhone", sellerPhone).put("sellerResponsiblePerson", sellerResponsiblePerson)
    .put("sellerVatExemptNote", sellerVatExemptNote).put("invoiceFooterNote", invoiceFooterNote)
    .put("invoiceIntroNote", invoiceIntroNote).put("invoiceDefaultDueDays", invoiceDefaultDueDays)
    .put("invoiceDefaultVatBps", invoiceDefaultVatBps).put("invoiceNumberFormat", invoiceNumberFormat)
    .put("invoiceYearDigits", invoiceYearDigits).put("stockCostMethod", stockCostMethod)

/**
 * Hands the amount in cents on unchanged, with the currency code fixed to EUR.
 */
fun eur(cents: Long): String = formatReportMoney(cents, "EUR")

/**
 * optString returns "" for a missing key but the text "null" for a JSON null, so that text is
 * mapped to empty. A genuine string "null" is emptied too. Numbers come back as their text, so 8
 * becomes "8".
 */
fun JSONObject.text(name: String): String = optString(name).takeIf { it != "null" }.orEmpty()

/**
 * Numbers are truncated, so 12.9 becomes 12. Strings must parse as whole numbers, so "12.5" gives
 * 0. JSON null, a missing key and any other type all give 0.
 */
fun JSONObject.long(name: String): Long = when (val v = opt(name)) {
    is Number -> v.toLong()
    is String -> v.toLongOrNull() ?: 0L
    else -> 0L
}

/**
 * Only a nonzero number, or a string equal to "1", "true" or "t" (case ignored), counts as true.
 * "yes" and "0" give false. 0.5 also gives false because toInt truncates it to 0.
 */
fun JSONObject.bool(name: String): Boolean = when (val v = opt(name)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v == "1" || v.equals("true", true) || v.equals("t", true)
    else -> false
}

/**
 * Elements that are not objects are dropped rather than failing. [{...}, 3, {...}] yields two
 * objects, so positions in the result can differ from positions in the array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * optInt gives 8 payment days when the key is missing or not numeric. isSupplier becomes null,
 * meaning not stated, only when the key is absent. A present key goes through bool, so a JSON null
 * there reads as false.
 */
fun JSONObject.toPartner(): Partner = Partner(
    id = long("id"),
    kind = text("kind").ifBlank { "company" },
    name = text("name"),
    contactName = text("contactName"),
    email = text("email"),
    phone = text("phone"),
    address = text("address"),
    postal = text("postal"),
    city = text("city"),
    country = text("country").ifBlank { "Slovenija" },
    countryCode = text("countryCode").ifBlank { "SI" },
    taxNo = text("taxNo"),
    vatId = text("vatId"),
    vatRegistered = bool("vatRegistered"),
    registrationNo = text("registrationNo"),
    iban = text("iban"),
    defaultPaymentDays = optInt("defaultPaymentDays", 8),
    archived = bool("archived"),
    invoiceCount = optInt("invoiceCount"),
    billedCents = long("billedCents"),
    isSupplier = if (has("isSupplier")) bool("isSupplier") else null,
)

/**
 * active is true when the key is absent, so only an explicit false-like value hides an item. A
 * blank unit becomes "kos".
 */
fun JSONObject.toCatalogueItem(): CatalogueItem = CatalogueItem(
    id = long("id"),
    code = text("code"),
    name = text("name"),
    description = text("description"),
    category = text("category"),
    unit = text("unit").ifBlank { "kos" },
    unitCents = long("unitCents"),
    vatBps = optInt("vatBps"),
    active = !has("active") || bool("active"),
    trackStock = bool("trackStock"),
    kind = text("kind"),
)

/**
 * quantity prefers the quantityExpression text. Otherwise the raw quantity value is stringified
 * with surrounding quotes trimmed, so 2.5 becomes "2.5" and a missing, null or blank value becomes
 * "1". unitMills stays null when the key is absent or null, which keeps "not sent" apart from 0.
 * itemId of 0 or less becomes null.
 */
fun JSONObject.toInvoiceLine(): InvoiceLine = InvoiceLine(
    id = long("id"),
    description = text("description"),
    serviceCode = text("serviceCode").ifBlank { "service" },
    quantity = text("quantityExpression").ifBlank { opt("quantity")?.takeIf { it != JSONObject.NULL }?.toString()?.trim('"')?.ifBlank { "1" } ?: "1" },
    unit = text("unit").ifBlank { "kos" },
    unitCents = long("unitCents"),
    unitMills = if (has("unitMills") && !isNull("unitMills")) long("unitMills") else null,
    discountBps = optInt("discountBps"),
    vatBps = optInt("vatBps"),
    itemId = long("itemId").takeIf { it > 0 },
)

/**
 * sellerSnapshot takes precedence over seller. A missing issueDate becomes today's date in ISO
 * form, for example 2024-03-07. stornoAllowed stays null when no eligibility object is sent, so
 * "unknown" is kept apart from "not allowed". recurrence falls back to "none" when the object or
 * its frequency is missing.
 */
fun JSONObject.toInvoice(): Invoice = Invoice(
    id = long("id"),
    number = text("number"),
    docType = text("docType").ifBlank { "invoice" },
    status = text("status").ifBlank { "draft" },
    locale = text("locale").ifBlank { "sl" },
    issueDate = text("issueDate").ifBlank { LocalDate.now().toString() },
    serviceDate = text("serviceDate"),
    serviceFrom = text("serviceFrom"),
    serviceTo = text("serviceTo"),
    dueDate = text("dueDate"),
    partnerId = long("partnerId").takeIf { it > 0 },
    recipientName = text("recipientName"),
    recipientEmail = text("recipientEmail"),
    recipientAddress = text("recipientAddress"),
    recipientPostal = text("recipientPostal"),
    recipientCity = text("recipientCity"),
    recipientCountry = text("recipientCountry").ifBlank { "Slovenija" },
    recipientTaxNo = text("recipientTaxNo"),
    recipientVatId = text("recipientVatId"),
    paymentMethod = text("paymentMethod").ifBlank { "transfer" },
    intro = text("intro"),
    note = text("note"),
    lines = optJSONArray("lines")?.objects()?.map { it.toInvoiceLine() }.orEmpty(),
    netCents = long("netCents"),
    vatCents = long("vatCents"),
    grossCents = long("grossCents"),
    paidCents = long("paidCents"),
    currency = text("currency").ifBlank { "EUR" },
    fiscalState = text("fiscalState"),
    eor = text("eor"),
    zoi = text("zoi"),
    premiseId = text("premiseId"),
    deviceId = text("deviceId"),
    paymentReference = text("paymentReference"),
    importUrl = text("shareUrl"),
    sellerSnapshot = (optJSONObject("sellerSnapshot") ?: optJSONObject("seller"))?.toIssuedSellerSettings(),
    reversesInvoiceId = long("reversesInvoiceId"),
    stornoId = long("stornoId"),
    stornoStatus = text("stornoStatus"),
    payments = optJSONArray("payments")?.objects()?.map { it.toInvoicePayment() }.orEmpty(),
    importedFrom = text("importedFrom"),
    stornoAllowed = optJSONObject("stornoEligibility")?.bool("allowed"),
    stornoReason = optJSONObject("stornoEligibility")?.text("message").orEmpty(),
    paymentBankAccountId = long("paymentBankAccountId"),
    paymentBankAccountUnavailable = bool("paymentBankAccountUnavailable"),
    stockPostingState = text("stockPostingState").ifBlank { "unknown" },
    stockPostingError = text("stockPostingError"),
    recurrenceFrequency = optJSONObject("recurrence")?.text("frequency").orEmpty().ifBlank { "none" },
)

/**
 * The amount goes through long, so a missing amount reads as 0 cents. A blank method defaults to
 * "transfer".
 */
fun JSONObject.toInvoicePayment(): InvoicePayment = InvoicePayment(
    id = long("id"),
    paidOn = text("paidOn"),
    amountCents = long("amountCents"),
    method = text("method").ifBlank { "transfer" },
    reference = text("reference"),
    note = text("note"),
)

/**
 * direction and reconciliationState are kept as raw text without checking them against any set of
 * values. Only a blank currency gets a default, "EUR".
 */
fun JSONObject.toBankTransaction(): BankTransaction = BankTransaction(
    id = long("id"),
    bookedAt = text("bookedAt"),
    direction = text("direction"),
    amountCents = long("amountCents"),
    currency = text("currency").ifBlank { "EUR" },
    counterpartyName = text("counterpartyName"),
    reference = text("reference"),
    description = text("description"),
    reconciliationState = text("reconciliationState"),
    category = text("category"),
    allocatedCents = long("allocatedCents"),
    remainingCents = long("remainingCents"),
)

/**
 * The quantity is the raw value's toString rather than text, so a numeric 1.5 keeps its text
 * "1.5", and a missing key gives "". warehouse prefers the code and uses the name only when the
 * code is blank.
 */
fun JSONObject.toStockItem(): StockItem = StockItem(
    itemId = long("itemId"),
    name = text("name"),
    code = text("code"),
    unit = text("unit"),
    quantity = opt("qty")?.toString().orEmpty(),
    warehouse = text("warehouseCode").ifBlank { text("warehouseName") },
    unitCents = long("unitCents"),
    valueCents = long("valueCents"),
)

/**
 * Planned and produced quantities keep the raw value's text, the same way as in toStockItem. unit
 * comes from the itemUnit key.
 */
fun JSONObject.toProductionOrder(): ProductionOrder = ProductionOrder(
    id = long("id"),
    number = text("number"),
    itemName = text("itemName"),
    unit = text("itemUnit"),
    plannedQuantity = opt("plannedQty")?.toString().orEmpty(),
    producedQuantity = opt("producedQty")?.toString().orEmpty(),
    warehouse = text("warehouseCode"),
    status = text("status"),
    createdAt = text("createdAt"),
)

/**
 * As with catalogue items, a member with no active key is treated as active.
 */
fun JSONObject.toTeamMember(): TeamMember = TeamMember(
    id = long("id"),
    email = text("email"),
    name = text("name"),
    active = !has("active") || bool("active"),
    role = text("role"),
)

/**
 * Writes the quantity twice. The value that InvoiceInput.quantity derives from the text goes out
 * as plain text under quantity, and the text as entered goes out under quantityExpression, which
 * toInvoiceLine prefers on read. A null unitMills is filled from cents, so 450 becomes 4500. A
 * null itemId is written as JSON null, which long reads as 0 and toInvoiceLine turns back into
 * null.
 */
fun InvoiceLine.toJson(): JSONObject = JSONObject()
    .put("description", description)
    .put("serviceCode", serviceCode)
    .put("quantity", InvoiceInput.quantity(quantity).toPlainString())
    .put("quantityExpression", quantity)
    .put("unit", unit)
    .put("unitCents", unitCents)
    .put("unitMills", unitMills ?: unitCents * 10)
    .put("discountBps", discountBps)
    .put("vatBps", vatBps)
    .put("itemId", itemId ?: JSONObject.NULL)

/**
 * A missing partner is sent as an empty string rather than omitted. Lines are serialised in their
 * current order through InvoiceLine.toJson. Number, status, totals and payments are left out here
 * and added only by toDbJson.
 */
fun Invoice.toSaveJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("partnerId", partnerId ?: "")
    .put("docType", docType)
    .put("locale", locale)
    .put("premiseId", premiseId)
    .put("deviceId", deviceId)
    .put("paymentBankAccountId", paymentBankAccountId)
    .put("issueDate", issueDate)
    .put("serviceDate", serviceDate)
    .put("serviceFrom", serviceFrom)
    .put("serviceTo", serviceTo)
    .put("dueDate", dueDate)
    .put("recipientName", recipientName)
    .put("recipientEmail", recipientEmail)
    .put("recipientAddress", recipientAddress)
    .put("recipientPostal", recipientPostal)
    .put("recipientCity", recipientCity)
    .put("recipientCountry", recipientCountry)
    .put("recipientTaxNo", recipientTaxNo)
    .put("recipientVatId", recipientVatId)
    .put("paymentMethod", paymentMethod)
    .put("intro", intro)
    .put("note", note)
    .put("lines", JSONArray().also { array -> lines.forEach { array.put(it.toJson()) } })

/**
 * The stored form of an invoice: every key that toInvoice reads back, on top of the save fields.
 * stornoEligibility is written only when the portal said whether storno is allowed.
 */
fun Invoice.toDbJson(): JSONObject = toSaveJson()
    .put("number", number)
    .put("status", status)
    .put("netCents", netCents)
    .put("vatCents", vatCents)
    .put("grossCents", grossCents)
    .put("paidCents", paidCents)
    .put("currency", currency)
    .put("fiscalState", fiscalState)
    .put("eor", eor)
    .put("zoi", zoi)
    .put("paymentReference", paymentReference)
    .put("shareUrl", importUrl)
    .put("sellerSnapshot", sellerSnapshot?.toJson() ?: JSONObject.NULL)
    .put("reversesInvoiceId", reversesInvoiceId)
    .put("stornoId", stornoId)
    .put("stornoStatus", stornoStatus)
    .put("payments", JSONArray().also { array ->
        payments.forEach {
            // Writes the same six keys that toInvoicePayment reads, so stored payments load back
            // with their id and amount intact.
            array.put(JSONObject().put("id", it.id).put("paidOn", it.paidOn).put("amountCents", it.amountCents)
                .put("method", it.method).put("reference", it.reference).put("note", it.note))
        }
    })
    .put("importedFrom", importedFrom)
    .put("stornoEligibility", stornoAllowed?.let { JSONObject().put("allowed", it).put("message", stornoReason) } ?: JSONObject.NULL)
    .put("paymentBankAccountUnavailable", paymentBankAccountUnavailable)
    .put("stockPostingState", stockPostingState)
    .put("stockPostingError", stockPostingError)
    .put("recurrence", JSONObject().put("frequency", recurrenceFrequency))

/**
 * isSupplier is written only when set, so toPartner reads an absent key back as null.
 */
fun Partner.toJson(): JSONObject = JSONObject()
    .put("id", id).put("kind", kind).put("name", name).put("contactName", contactName)
    .put("email", email).put("phone", phone).put("address", address).put("postal", postal)
    .put("city", city).put("country", country).put("countryCode", countryCode).put("taxNo", taxNo)
    .put("vatId", vatId).put("vatRegistered", vatRegistered).put("registrationNo", registrationNo)
    .put("iban", iban).put("defaultPaymentDays", defaultPaymentDays).put("archived", archived)
    .put("invoiceCount", invoiceCount).put("billedCents", billedCents)
    .also { json -> isSupplier?.let { json.put("isSupplier", it) } }

/**
 * The booleans are written as JSON booleans, which bool reads directly. Because active is always
 * written, the absent-means-active rule in toCatalogueItem only applies to objects from other
 * sources.
 */
fun CatalogueItem.toJson(): JSONObject = JSONObject()
    .put("id", id).put("code", code).put("name", name).put("description", description)
    .put("category", category).put("unit", unit).put("unitCents", unitCents).put("vatBps", vatBps)
    .put("active", active).put("trackStock", trackStock)
