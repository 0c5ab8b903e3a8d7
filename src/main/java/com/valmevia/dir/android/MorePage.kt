/*
 * Enumerates sixteen pages, each paired with a Slovenian label string, with declaration order
 * giving each its ordinal.
 */
package com.valmevia.dir.android

enum class MorePage(val label: String) {
    InvoiceScan("Račun s fotografije"),
    Received("Prejeti računi"),
    Purchases("Nabava"),
    Statements("Izpiski"),
    Bank("Banka"),
    Stock("Zaloga"),
    Inventory("Inventura"),
    Production("Proizvodnja"),
    Recipes("Recepture"),
    Team("Uporabniki"),
    Reports("Poročila"),
    Exports("Izvozi"),
    Billing("Naročnina"),
    Update("Posodobitev"),
    Settings("Nastavitve"),
    Help("Pomoč")
}
