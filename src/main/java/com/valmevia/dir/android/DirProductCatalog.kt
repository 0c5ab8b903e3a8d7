package com.valmevia.dir.android

import java.util.Locale

object DirProductCatalog {
    /**
     * The plan key decides when it names an edition ("365", "dir_corp", " Lite "). Any other plan,
     * such as a workspace package, gets the highest edition of the session's level.
     */
    fun edition(plan: String, level: Int): DirEdition {
        val key = plan.trim().lowercase(Locale.ROOT).replace(' ', '_').removePrefix("dir_")
        return DirEdition.entries.firstOrNull { it.key == key }
            ?: DirEdition.entries.last { it.level <= level.coerceIn(1, 3) }
    }
}
