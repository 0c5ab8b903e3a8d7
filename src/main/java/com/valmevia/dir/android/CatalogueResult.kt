/*
 * Fetches catalogue items paired with a Boolean; exceptions from the call are not caught.
 */
package com.valmevia.dir.android

import kotlin.Pair

internal suspend fun DirViewModel.catalogueResult(): Pair<List<CatalogueItem>, Boolean> = api.catalogue()
