/*
 * Draws the three rows of a semester settings card: the first day of week one, the week start day
 * and the current week. It keeps no state of its own and only reads and writes MutableState
 * objects owned by the caller. Tapping the first or third row just sets showStartDatePicker or
 * showWeekPicker to true. Showing the pickers and changing the date or week is left to code
 * watching those flags. Because the rows read each state's value during composition, they redraw
 * when the caller changes those states.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import compose.icons.FeatherIcons
import compose.icons.feathericons.ChevronDown

import java.time.LocalDate

/**
 * As a ColumnScope extension it can only be called inside a Column's content lambda, and the inner
 * Column stacks the rows from the top at the start edge.
 */
@Composable
internal fun ColumnScope.TimetableDataScreenCardContent(
    showStartDatePicker: MutableState<Boolean>,
    semesterStartDate: MutableState<LocalDate>,
    weekStartDay: MutableState<String>,
    showWeekPicker: MutableState<Boolean>,
    currentWeek: MutableState<Int>
) {
    // 学期设置组
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 学期开始日期
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showStartDatePicker.value = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) makes the title take all width left after the value is measured, so the
            // value sits at the right edge. Since clickable comes before padding, the whole padded
            // row responds to taps.
            Text(
                text = "第一周的第一天",
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            // The Surface gives the date a rounded light grey pill. The whole MutableState is
            // passed down, so the child reads the current date itself.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFE5E5EA)
            ) {
                SemesterStartDateContent(
                    semesterStartDate = semesterStartDate
                )
            }
        }

        // The start padding indents the divider to line up with the row text, while its right end
        // runs to the edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFE5E5EA)
        )

        // 一周起始天
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This row has no clickable, unlike the other two, so it only displays the week start
            // day.
            Text(
                text = "一周起始天",
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            // The string is shown as given, with no formatting.
            Text(
                text = weekStartDay.value,
                color = Color(0xFF8E8E93),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFE5E5EA)
        )

        // 当前周
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showWeekPicker.value = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the same weighted title layout as the first row, so all three values line up on
            // the right.
            Text(
                text = "当前周",
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            // The nested Row keeps the week label and chevron together as one group on the right.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // For example, a currentWeek of 3 shows "第 3 周". No range is checked, so 0 or
                // negative values appear as they are.
                Text(
                    text = "第 ${currentWeek.value} 周",
                    color = Color(0xFF8E8E93),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // A null contentDescription keeps accessibility services from announcing the
                // chevron.
                Icon(
                    imageVector = FeatherIcons.ChevronDown,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF8E8E93)
                )
            }
        }
    }
}
