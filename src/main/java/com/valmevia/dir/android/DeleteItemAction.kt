/*
 * Deletes the catalogue item with the given item's id from the offline store.
 */
package com.valmevia.dir.android

internal suspend fun deleteItemAction(viewModel: DirViewModel, item: CatalogueItem) {
    viewModel.offline.deleteItem(item.id)
}
