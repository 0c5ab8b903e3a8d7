/*
 * Reads partners, then the catalogue, from the offline store as a pair.
 */
package com.valmevia.dir.android

internal fun DirViewModel.standaloneMasterData(): Pair<List<Partner>, List<CatalogueItem>> =
    offline.partners() to offline.catalogue()
