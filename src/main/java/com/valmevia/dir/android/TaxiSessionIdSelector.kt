/*
 * Key selector that identifies a taxi trip by its session id.
 */
package com.valmevia.dir.android

internal object TaxiSessionIdSelector : (TaxiTrip) -> String {
    override fun invoke(trip: TaxiTrip) = trip.sessionId
}
