package com.valmevia.dir.android

/**
 * Private to this file; entries keep declaration order, so ordinal follows the listed sequence.
 */
private enum class WorkspacePage {
    Operation,
    Invoices,
    Device,
    Update,
}
