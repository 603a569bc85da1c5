/*
 * Renders a checkbox two-way bound to the passed boolean state, with no saving or other side
 * effects.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun VibrateFeedbackCheckbox(vibrateFeedback: MutableState<Boolean>) {
    Checkbox(checked = vibrateFeedback.value,
        onCheckedChange = { vibrateFeedback.value = it })
}
