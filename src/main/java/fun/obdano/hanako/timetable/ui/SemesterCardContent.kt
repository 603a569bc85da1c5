/*
 * Renders a semester's summary as a padded column: a header row with a calendar icon and label,
 * then the semester name, its date range and its week counts. The semester is fixed when the
 * object is built and read again on each invocation. All text uses the theme's
 * on-primary-container color, and the secondary lines use lower alpha.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.timetable.data.Semester

class SemesterCardContent(
    private val semester: Semester
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The null contentDescription makes accessibility services treat the icon as
                // decorative, so the label beside it carries the meaning.
                Icon(
                    Icons.Default.CalendarToday,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Text(
                    text = "当前学期",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                text = semester.name,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold
            )

            // Both ends of the range go through formatDate, so that function sets the date format,
            // and alpha 0.8 dims this line relative to the name.
            Text(
                text = "${formatDate(semester.startDate)} - ${formatDate(semester.endDate)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
            )

            // totalWeeks and currentWeek are shown exactly as the semester holds them, and alpha
            // 0.7 makes this the faintest line.
            Text(
                text = "共 ${semester.totalWeeks} 周 · 当前第 ${semester.currentWeek} 周",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
            )
        }
    }
}
