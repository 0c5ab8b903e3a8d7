package com.valmevia.dir.android

import org.json.JSONObject

/**
 * Every method posts a JSON body whose "action" field picks the operation to one portal script,
 * inside businessIo, and reads its answer from the returned JSON object.
 */
class DirApi {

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

    /**
     * The returned Partner is rebuilt from the response's "item" object, not taken from the
     * argument, so callers should keep the returned value.
     */
    suspend fun savePartner(partner: Partner): Partner = businessIo {
        call("crm-admin.php", JSONObject().put("action", "save").put("item", partner.toJson()))
            .getJSONObject("item")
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

    suspend fun saveCatalogueItem(item: CatalogueItem): CatalogueItem = businessIo {
        call("pricelist-admin.php", JSONObject().put("action", "save").put("item", item.toJson()))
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
}
