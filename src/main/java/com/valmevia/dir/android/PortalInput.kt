/*
 * Parses and checks the portal's form input, and throws IllegalArgumentException with a Slovenian
 * message when a value is rejected. Decimal commas become points before any check. Quantities come
 * back as canonical strings, prices as whole cents, and times as local date-times that must exist
 * in Ljubljana. Minute counts come back as Ints. publicUrl and blackTextFor return booleans
 * instead of throwing.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlin.math.pow

object PortalInput {
    fun blackTextFor(red: Float, green: Float, blue: Float): Boolean {
        // Undoes the sRGB gamma for one 0..1 channel. For example, 0.5 becomes about 0.214.
        fun linear(channel: Float): Double = if (channel <= 0.04045f) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
        val luminance = 0.2126 * linear(red) + 0.7152 * linear(green) + 0.0722 * linear(blue)
        // Compares the contrast ratio against black with the ratio against white and picks black
        // on a tie. For mid grey, L≈0.214 gives 0.264/0.05≈5.3 against 1.05/0.264≈4.0, so the
        // result is black.
        return (luminance + 0.05) / 0.05 >= 1.05 / (luminance + 0.05)
    }

    fun positiveQuantity(value: String): String {
        val canonical = value.replace(',', '.')
        // Up to four decimals and a value in (0, 9999999999]. So "1,5" returns "1.5", while "0",
        // "-1" and "1.23456" throw.
        require(canonical.matches(Regex("[0-9]+(?:\\.[0-9]{1,4})?")) && BigDecimal(canonical) > BigDecimal.ZERO &&
            BigDecimal(canonical) <= BigDecimal("9999999999")) {
            "Količina mora biti pozitivna, z največ štirimi decimalkami."
        }
        return canonical
    }

    fun priceCents(value: String): Long {
        val canonical = value.replace(',', '.')
        val amount = canonical.toBigDecimalOrNull()
        require(amount != null && amount.signum() >= 0 && amount.scale() <= 2) {
            "Cena: nič ali pozitiven znesek z največ dvema decimalkama."
        }
        // "12,34" becomes 1234. Scale is at most 2, so no fraction is left.
        val cents = amount.movePointRight(2).longValueExact()
        require(cents in 0..Int.MAX_VALUE.toLong()) { "Cena je previsoka." }
        return cents
    }

    fun localTime(value: String): LocalDateTime? {
        if (value.isBlank()) return null
        require(value.matches(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}"""))) {
            "Datum in čas: LLLL-MM-DDTHH:MM."
        }
        val time = try {
            LocalDateTime.parse(value)
        } catch (e: DateTimeParseException) {
            throw IllegalArgumentException("Ta datum ne obstaja.", e)
        }
        // A blank value means no time. A well-formed local time still fails when it falls in the
        // spring-forward gap, for example 02:30 on the changeover night.
        val slovenianRules = ZoneId.of("Europe/Ljubljana").getRules()
        require(slovenianRules.getValidOffsets(time).isNotEmpty()) {
            "Ta lokalni čas zaradi prehoda na poletni čas ne obstaja."
        }
        return time
    }
    fun minutes(value: String, minimum: Int = 0): Int {
        require(value.matches(Regex("[0-9]{1,4}"))) { "Vnesite celo število minut." }
        val result = value.toInt()
        // Accepts minimum through 1440 inclusive.
        require(result in minimum..<1441) { "Minute morajo biti med $minimum in 1440." }
        return result
    }
    /**
     * Any parse failure gives false. The URL must be https, use a host in DirBrand.documentHosts,
     * use the default port and have no user info or fragment. The path must be exactly one of the
     * two endpoints, with a non-blank query.
     */
    fun publicUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && uri.host in DirBrand.documentHosts && uri.userInfo == null &&
            uri.port == -1 && uri.fragment == null && when (uri.path) {
                "/api/workspace-public.php" -> !uri.rawQuery.isNullOrBlank()
                "/api/service-pay.php" -> !uri.rawQuery.isNullOrBlank()
                else -> false
            }
    }.getOrDefault(false)
}
