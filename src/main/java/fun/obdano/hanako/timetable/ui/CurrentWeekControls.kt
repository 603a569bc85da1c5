/*
 * Shows minus and plus buttons around a week label that step the current week by one, keeping it
 * between 1 and totalWeeks. Reading both states during composition refreshes the label and enabled
 * flags whenever either value changes. The click handlers repeat the same checks as the flags.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun CurrentWeekControls(
    currentWeek: MutableState<Int>,
    totalWeeks: MutableState<Int>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = {
                if (currentWeek.value > 1) {
                    currentWeek.value--
                }
            },
            enabled = currentWeek.value > 1
        ) {
            Icon(Icons.Filled.Remove, contentDescription = "减少当前周")
        }
        Text(
            text = "第 ${currentWeek.value} 周",
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium
        )
        IconButton(
            onClick = {
                if (currentWeek.value < totalWeeks.value) {
                    currentWeek.value++
                }
            },
            enabled = currentWeek.value < totalWeeks.value
        ) {
            Icon(Icons.Filled.Add, contentDescription = "增加当前周")
        }
    }
}
