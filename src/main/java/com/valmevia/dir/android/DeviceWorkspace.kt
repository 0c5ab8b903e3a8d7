/*
 * Defines the fixed set of device workspaces. Each one pairs Slovenian display texts (title,
 * operation label and description) with the add-on keys tied to it.
 */
package com.valmevia.dir.android

/**
 * addonKeys may list several spellings for one workspace, for example both "park" and "parking",
 * or both "guide" and "vodic".
 */
enum class DeviceWorkspace(
    val title: String,
    val operationLabel: String,
    val description: String,
    val addonKeys: Set<String>
) {
    /**
     * Invoicing is the only workspace with no add-on keys; every other entry carries one to three.
     */
    Invoicing(
        title = "dIR",
        operationLabel = "Poslovanje",
        description = "Računi in poslovanje",
        addonKeys = emptySet()
    ),
    Taxi(
        title = "dIR Taxi",
        operationLabel = "Vožnja",
        description = "Taksimeter, vožnja in račun",
        addonKeys = setOf("taxi")
    ),
    Park(
        title = "dIR Park",
        operationLabel = "Parkirišče",
        description = "Vozila, čas parkiranja in izhod",
        addonKeys = setOf("park", "parking")
    ),
    Entry(
        title = "dIR Vstop",
        operationLabel = "Vstop",
        description = "Vstopnice, kontrola in ponovni vstop",
        addonKeys = setOf("entry", "access", "tickets")
    ),
    Guide(
        title = "dIR Vodič",
        operationLabel = "Tura",
        description = "Ture, skupine in obračun vodenja",
        addonKeys = setOf("guide", "vodic")
    ),
    Bar(
        title = "dIR Bar",
        operationLabel = "Blagajna",
        description = "Hitra naročila, pijača in račun",
        addonKeys = setOf("bar")
    ),
    Restaurant(
        title = "dIR Restavracija",
        operationLabel = "Mize",
        description = "Mize, gostje, naročila in račun",
        addonKeys = setOf("restaurant", "restavracija")
    )
}
