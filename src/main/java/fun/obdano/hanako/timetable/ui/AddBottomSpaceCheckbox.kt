/*
 * Renders a checkbox bound to a caller-held boolean state, and each toggle writes the new value
 * straight back.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AddBottomSpaceCheckbox(addBottomSpace: MutableState<Boolean>) {
    Checkbox(checked = addBottomSpace.value,
        onCheckedChange = { addBottomSpace.value = it })
}
