/*
 * Persists at most one manual receipt per market, company and operator in private
 * SharedPreferences, so an unresolved payment attempt outlives the process. save refuses to
 * replace a different stored receipt, clear removes one only when its requestId matches, and load
 * restores it for the current session. Writes use commit and throw when it reports failure, and
 * save and clear serialize on one shared lock.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class ManualReceiptStore(private val preferences: SharedPreferences) {
    constructor(context: Context) :
        this(context.getSharedPreferences("dir_manual_receipts", Context.MODE_PRIVATE))

    /**
     * The operator is lowercased, so for market SI, company 42 and operator ABC the key is
     * SI:42:abc regardless of case.
     */
    private fun key(company: Long, operator: String, market: String): String =
        "$market:$company:${operator.lowercase()}"

    /**
     * Returns null when there is no session or no stored entry; a stored entry that fails parsing
     * throws rather than returning null.
     */
    fun load(session: Session?, market: String): ManualReceipt? {
        if (session == null) return null
        val raw = preferences.getString(key(session.org.id, session.email, market), null)
            ?: return null
        return ManualReceipt.parse(JSONObject(raw))
    }

    fun save(value: ManualReceipt) {
        value.validate()
        synchronized(lock) {
            val storageKey = key(value.company, value.operator, value.market)
            // The comparison clears absentConfirmed on both sides, so re-saving the same attempt
            // may only change that flag; any other difference, including a new requestId, throws.
            val existing = preferences.getString(storageKey, null)?.let {
                ManualReceipt.parse(JSONObject(it))
            }
            // A pending attempt may only be overwritten by the same receipt
            if (existing != null &&
                existing.copy(absentConfirmed = false) != value.copy(absentConfirmed = false)
            ) {
                throw IllegalStateException(
                    "Najprej preverite izid obstoječega prejema. Nov poskus ni bil poslan."
                )
            }
            // commit writes synchronously and reports success, so a failed write is known before
            // save returns.
            val saved = preferences.edit()
                .putString(storageKey, value.stored().toString())
                .commit()
            if (!saved) {
                throw IllegalStateException(
                    "Poskusa ni mogoče varno shraniti. Plačilo ni bilo poslano."
                )
            }
        }
    }

    fun clear(value: ManualReceipt) {
        synchronized(lock) {
            val storageKey = key(value.company, value.operator, value.market)
            val existing = preferences.getString(storageKey, null)?.let {
                ManualReceipt.parse(JSONObject(it))
            }
            // Only the attempt with the same requestId is cleared; when nothing is stored, the
            // remove still commits.
            if (existing != null && existing.requestId != value.requestId) {
                throw IllegalStateException("Oznaka prejema se je spremenila.")
            }
            val saved =
                preferences.edit().remove(key(value.company, value.operator, value.market)).commit()
            if (!saved) {
                throw IllegalStateException("Oznake poskusa ni mogoče odstraniti.")
            }
        }
    }

    companion object {
        /**
         * The lock is held in the companion, so every store instance shares it and
         * read-check-write sequences do not interleave within the process.
         */
        private val lock = Any()
    }
}
