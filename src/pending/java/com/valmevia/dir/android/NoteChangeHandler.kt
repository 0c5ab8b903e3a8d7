/*
 * A String callback that gives each new value to setNote, together with its note state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal class NoteChangeHandler(private val note: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setNote(note, value)
}
