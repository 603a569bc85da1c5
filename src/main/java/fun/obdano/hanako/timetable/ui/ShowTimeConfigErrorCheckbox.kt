/*
 * Renders a checkbox whose checked value is read from, and written back to, the caller's state, so
 * recomposition shows each change.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ShowTimeConfigErrorCheckbox(
    showTimeConfigError: MutableState<Boolean>
) {
    Checkbox(
        checked = showTimeConfigError.value,
        onCheckedChange = {
            showTimeConfigError.value = it
        })
}
