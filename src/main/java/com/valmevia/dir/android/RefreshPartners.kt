/*
 * Fetches the partner list from the API; exceptions propagate unwrapped.
 */
package com.valmevia.dir.android

suspend fun refreshPartners(model: DirViewModel): List<Partner> = model.api.partners()
