/*
 * Parses a portal JSON object into the option lists for a business report form, turning each
 * optional array into a typed list and rejecting a result with no usable report choices.
 */
package com.valmevia.dir.android

import org.json.JSONException
import org.json.JSONObject

data class BusinessReportOptions(
    val reports: List<ReportChoice>,
    val premises: List<String>,
    val devices: List<ReportDevice>,
    val methods: List<ReportChoice>,
    val currencies: List<String>,
    val vatRates: List<Int>,
    val docTypes: List<ReportChoice>
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: JSONObject): BusinessReportOptions {
            // Report entries whose key is not in BusinessReportQuery.reportKeys are dropped, so
            // only known report kinds remain.
            val reports = json.optJSONArray("reports")?.objects().orEmpty()
                .map { ReportChoice(it.text("key"), it.text("label")) }
                .filter { it.value in BusinessReportQuery.reportKeys }
            val premises = json.optJSONArray("premises")?.strings().orEmpty()
            val devices = json.optJSONArray("devices")?.objects().orEmpty()
                .map { ReportDevice(it.text("premise"), it.text("device")) }
            val methods = json.optJSONArray("methods")?.objects().orEmpty()
                .map { ReportChoice(it.text("value"), it.text("label")) }
            val currencies = json.optJSONArray("currencies")?.strings().orEmpty()
            // A missing vatRates array gives an empty list; getInt throws JSONException for an
            // element not readable as an int.
            val vatRates = json.optJSONArray("vatRates")?.let { array ->
                (0 until array.length()).map { array.getInt(it) }
            }.orEmpty()
            val docTypes = json.optJSONArray("docTypes")?.objects().orEmpty()
                .map { ReportChoice(it.text("value"), it.text("label")) }
            return BusinessReportOptions(reports, premises, devices, methods, currencies, vatRates, docTypes).also {
                // Checked after filtering: if the array was absent or every report was dropped,
                // require throws IllegalArgumentException with this message.
                require(it.reports.isNotEmpty()) { "Portal ni vrnil veljavnih izborov poročil. Poskusite znova." }
            }
        }
    }
}
