/*
 * Renders a week picker: a gray header showing the selected week out of the total, then a 300dp
 * scrolling list with one row per week. The selection lives in the caller's MutableState. Tapping
 * a row writes its week number there, and because the header and every row read that state, they
 * recompose so the bold text and check mark move to the tapped row. Nothing clamps the value: a
 * selectedWeek outside 1..totalWeeks still shows in the header but highlights no row.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import compose.icons.FeatherIcons
import compose.icons.feathericons.Check

@Composable
internal fun WeekPickerColumnContent(
    totalWeeks: Int,
    selectedWeek: MutableState<Int>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部提示栏
        Text(
            text = "第 ${selectedWeek.value} 周 / 共 $totalWeeks 周",
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFF8E8E93)
        )

        Spacer(Modifier.height(16.dp))

        // 使用 LazyColumn 展示周数列表，支持滚动与性能优化
        LazyColumn(modifier = Modifier.height(300.dp)) { // 设置固定高度
            // Items are indexed from 0, so w = index + 1 gives 1-based weeks. With totalWeeks = 20
            // the rows run 1 to 20; with 0 the list is empty. The index also serves as the stable
            // key.
            items(totalWeeks, key = { it }) { index ->
                val w = index + 1
                // clickable comes before padding, so the tappable area includes the 16dp and 12dp
                // padding around the text, not just the text itself.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {selectedWeek.value = w }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each row compares its own number with the shared state, so with selectedWeek
                    // = 3 only the row with w = 3 is bold, primary-colored and checked.
                    val isSelected = w == selectedWeek.value

                    // weight(1f) lets the label take all leftover width, which pushes the check
                    // icon to the row's right edge.
                    Text(
                        text = "第 $w 周",
                        modifier = Modifier.weight(1f),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight
                            .Normal,
                        color = if (isSelected) MaterialTheme.colorScheme.primary else
                            Color.Black,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    // Only the selected row gets an icon, so other rows show text alone.
                    if (isSelected) {
                        Icon(
                            imageVector = FeatherIcons.Check,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}
