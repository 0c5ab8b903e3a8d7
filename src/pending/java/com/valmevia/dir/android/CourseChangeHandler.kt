/*
 * A String callback that gives each new value to setCourse, together with its course state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal class CourseChangeHandler(private val course: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setCourse(course, value)
}
