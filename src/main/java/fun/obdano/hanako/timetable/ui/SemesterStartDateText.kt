/*
 * Renders the semester start date held in the caller's MutableState as a short text label and
 * recomposes whenever that state changes. Pattern letters M and d do not pad, so single-digit
 * months and days show as one digit, while yyyy gives a four-digit year.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class SemesterStartDateText(private val semesterStartDate: MutableState<LocalDate>) {

    @Composable
    operator fun invoke() = Text(
        text = semesterStartDate.value.format(DateTimeFormatter.ofPattern("yyyy年M月d日")),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.Black,
        style = MaterialTheme.typography.bodyMedium,
    )

}
