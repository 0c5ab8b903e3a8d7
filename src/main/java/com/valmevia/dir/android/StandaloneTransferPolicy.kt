/*
 * Decides whether two records are the same by checking identifiers from strongest to weakest and
 * stopping at the first non-blank match, with a name-based comparison as the last resort.
 */
package com.valmevia.dir.android

/** Decides whether two partners or catalogue items denote the same record. */
internal object StandaloneTransferPolicy {
    /**
     * VAT ids ignore spaces and case, so "si 123" matches "SI123". Tax numbers keep only digits,
     * and emails ignore case and surrounding space. A blank left value never matches and falls
     * through.
     */
    fun samePartner(left: Partner, right: Partner): Boolean {
        val leftVat = left.vatId.filterNot(Char::isWhitespace).uppercase()
        val rightVat = right.vatId.filterNot(Char::isWhitespace).uppercase()
        if (leftVat.isNotBlank() && leftVat == rightVat) return true
        val leftTax = left.taxNo.filter(Char::isDigit)
        val rightTax = right.taxNo.filter(Char::isDigit)
        if (leftTax.isNotBlank() && leftTax == rightTax) return true
        val leftMail = left.email.trim().lowercase()
        val rightMail = right.email.trim().lowercase()
        if (leftMail.isNotBlank() && leftMail == rightMail) return true
        // Two blank names with blank postals also count as equal.
        return left.name.trim().equals(right.name.trim(), true) &&
            left.postal.trim().equals(right.postal.trim(), true)
    }

    fun sameItem(left: CatalogueItem, right: CatalogueItem): Boolean {
        val leftCode = left.code.trim()
        val rightCode = right.code.trim()
        // Codes match case-insensitively; otherwise name plus unit decide.
        if (leftCode.isNotBlank() && leftCode.equals(rightCode, true)) return true
        return left.name.trim().equals(right.name.trim(), true) &&
            left.unit.trim().equals(right.unit.trim(), true)
    }
}
