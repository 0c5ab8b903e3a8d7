/*
 * Accepts a blank optional date, or a yyyy-MM-dd string that names a real calendar date.
 */
package com.valmevia.dir.android

import java.time.LocalDate

internal object ExportPolicy {
    private val datePattern = Regex("""^\d{4}-\d{2}-\d{2}$""")

    fun validOptionalDate(value: String): Boolean {
        if (value.isBlank()) return true
        if (!datePattern.matches(value)) return false
        // The pattern alone would pass 2024-02-30, but parsing rejects it.
        return runCatching { LocalDate.parse(value) }.isSuccess
    }
}
