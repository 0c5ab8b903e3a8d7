/*
 * Persists taxi meter data as JSON strings in one private SharedPreferences file: the tariff, the
 * in-progress meter state and the completed trips. Saving a trip also clears the active state in
 * the same edit.
 */
package com.valmevia.dir.android

import android.content.Context
import org.json.JSONArray

class TaxiTripStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun tariff(): TaxiTariff {
        val stored = preferences.getString(KEY_TARIFF, null)
        // With no stored tariff, a default TaxiTariff() is returned.
        return stored?.let { tariffFromJson(it) } ?: TaxiTariff()
    }

    fun saveTariff(tariff: TaxiTariff) {
        preferences.edit().putString(KEY_TARIFF, tariff.toJson().toString()).apply()
    }

    fun active(): TaxiMeterState? {
        val stored = preferences.getString(KEY_ACTIVE, null) ?: return null
        return stateFromJson(stored)
    }

    fun saveActive(state: TaxiMeterState) {
        preferences.edit().putString(KEY_ACTIVE, state.toJson().toString()).apply()
    }

    fun clearActive() {
        preferences.edit().remove(KEY_ACTIVE).apply()
    }

    fun trips(): List<TaxiTrip> {
        // Any exception while reading or parsing turns the whole list into an empty one, not just
        // the bad entry.
        return runCatching {
            val stored = preferences.getString(KEY_TRIPS, "[]") ?: "[]"
            val array = JSONArray(stored)
            buildList {
                for (i in 0 until array.length()) {
                    add(tripFromJson(array.getJSONObject(i)))
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveTrip(trip: TaxiTrip) {
        // The new trip goes first, an older entry with the same sessionId is replaced, and only
        // the newest MAX_TRIPS are kept.
        val retained = (listOf(trip) + trips().filterNot { it.sessionId == trip.sessionId }).take(MAX_TRIPS)
        val array = JSONArray()
        retained.forEach { array.put(it.toJson()) }
        // One editor writes the trips and removes the active state, so both changes apply
        // together.
        preferences.edit()
            .putString(KEY_TRIPS, array.toString())
            .remove(KEY_ACTIVE)
            .apply()
    }

    private companion object {
        const val PREFERENCES = "dir_taxi_meter"
        const val KEY_TARIFF = "tariff"
        const val KEY_ACTIVE = "active_trip"
        const val KEY_TRIPS = "completed_trips"
        const val MAX_TRIPS = 500
    }
}
