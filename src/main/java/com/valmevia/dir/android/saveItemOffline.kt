/*
 * Saves a catalogue item offline and returns what the store hands back.
 */
package com.valmevia.dir.android

internal fun DirViewModel.saveItemOffline(item: CatalogueItem): CatalogueItem = offline.saveItem(item)
