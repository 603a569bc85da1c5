/*
 * Shows two tappable settings rows, one labelled with the number of class sections per day and one
 * with the number of semester weeks, separated by an inset divider. All four states come from the
 * caller. Tapping a row only sets the matching dialog flag to true. The caller must show the
 * dialog and write the edited value back into the string state, which this column reads on each
 * recomposition.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * This class never resets the dialog flags and never validates the strings, so whatever the string
 * states hold, including an empty string, is displayed unchanged.
 */
class SemesterSettingsColumn(
    private val showSectionsDialog: MutableState<Boolean>,
    private val sectionsPerDay: MutableState<String>,
    private val showWeeksDialog: MutableState<Boolean>,
    private val totalWeeks: MutableState<String>
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showSectionsDialog.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "一天课程节数",
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = sectionsPerDay.value,
                    color = Color(0xFF8E8E93),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFE5E5EA),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showWeeksDialog.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "学期周数",
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = totalWeeks.value,
                    color = Color(0xFF8E8E93),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }

}
