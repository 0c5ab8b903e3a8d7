package com.valmevia.dir.android

/** A catalogue product or service (VAT rate as basis points). */
data class CatalogueItem(
    val id: Long = 0,
    val code: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "",
    val unit: String = "kos",
    val unitCents: Long = 0,
    val vatBps: Int = 0,
    val active: Boolean = true,
    val trackStock: Boolean = false,
    /** What the portal says the item is (material, intermediate, product, service, package); blank when it says nothing. */
    val kind: String = "",
)
