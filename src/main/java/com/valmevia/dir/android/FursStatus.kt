/*
 * Holds a snapshot of whether FURS fiscal confirmation is ready and turns it into one message for
 * the user. Every field defaults to false or empty, so a default status is not ready; its mode is
 * not "off", so it falls to the missing seller tax number message.
 */
package com.valmevia.dir.android

data class FursStatus(
    val ready: Boolean = false,
    val environment: String = "",
    val mode: String = "",
    val premiseId: String = "",
    val deviceId: String = "",
    val certificateHolder: String = "",
    val certificateValidTo: String = "",
    val sellerTaxNoValid: Boolean = false,
    val operatorValid: Boolean = false,
    val certificateDirectoryWritable: Boolean = false,
    val certificateConfigured: Boolean = false,
    val certificateParsed: Boolean = false,
    val environmentCertificateMismatch: Boolean = false,
    val message: String = "",
) {
    /**
     * The checks run in order and the first true branch wins. A non-blank message therefore
     * overrides every flag except ready; for example, mode "off" with all flags false shows only
     * the "off" text.
     */
    val readinessMessage: String
        get() = when {
            ready -> "Pripravljeno · $premiseId/$deviceId"
            message.isNotBlank() -> message
            mode == "off" -> "Davčno potrjevanje je na portalu izključeno."
            !sellerTaxNoValid -> "Na portalu manjka veljavna 8-mestna davčna številka izdajatelja."
            !operatorValid -> "Na portalu manjka veljavna davčna številka operaterja FURS."
            !certificateDirectoryWritable -> "Strežniška mapa za potrdilo FURS ni pripravljena."
            !certificateConfigured -> "Na portalu manjka produkcijsko potrdilo DavPotRac (.p12)."
            !certificateParsed -> "Potrdila DavPotRac na portalu ni mogoče odpreti."
            environmentCertificateMismatch -> "Potrdilo DavPotRac ne ustreza izbranemu okolju FURS."
            else -> "Nastavitev FURS na portalu ni popolna."
        }
}
