/*
 * Invoice list orderings, each carrying the label text shown to users.
 */
package com.valmevia.dir.android

enum class InvoiceSort(val label: String) {
    Newest("Najnovejši"),
    Oldest("Najstarejši"),
    Due("Po zapadlosti"),
    OpenAmount("Valuta / odprti znesek")
}
