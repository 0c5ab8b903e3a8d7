package com.valmevia.dir.android

/**
 * The pages of a device workspace; entries keep declaration order, so ordinal follows the listed
 * sequence.
 */
internal enum class WorkspacePage {
    Operation,
    Invoices,
    Device,
    Update,
}
