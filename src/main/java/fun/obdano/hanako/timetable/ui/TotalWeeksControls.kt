/*
 * Steps the semester's total week count by one with minus and plus buttons, bounded to 10 through
 * 30 inclusive, and shows the count between them. Each bound is checked in the button's enabled
 * flag and again inside its click handler. When the same state is passed to CurrentWeekControls,
 * this count is that control's upper limit.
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
internal fun TotalWeeksControls(totalWeeks: MutableState<Int>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = {
                if (totalWeeks.value > 10) {
                    totalWeeks.value--
                }
            },
            enabled = totalWeeks.value > 10
        ) {
            Icon(Icons.Filled.Remove, contentDescription = "减少学期总周数")
        }
        Text(
            text = "${totalWeeks.value} 周",
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium
        )
        IconButton(
            onClick = {
                if (totalWeeks.value < 30) {
                    totalWeeks.value++
                }
            },
            enabled = totalWeeks.value < 30
        ) {
            Icon(Icons.Filled.Add, contentDescription = "增加学期总周数")
        }
    }
}
