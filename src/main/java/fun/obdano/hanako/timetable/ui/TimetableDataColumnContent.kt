/*
 * Renders a two-row settings block: an editable name row that writes straight into a caller-owned
 * MutableState, and a tappable row that shows the current section time table's name and calls the
 * supplied navigation callback. The class keeps its inputs as constructor fields and exposes its
 * UI through a ColumnScope invoke operator, so a caller runs the instance from inside a column's
 * content lambda. This code only reads and replaces the name state's value.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.data.TimetableData

class TimetableDataColumnContent(
    private val onNavigateToSectionTimeSettings: () -> Unit,
    private val timetableName: MutableState<String>,
    private val timetableData: TimetableData,
) {
    /**
     * The ColumnScope receiver means the operator can only be called from a column's content, but
     * nothing from that scope is used; the inner Column lays out both rows itself.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "课表名称",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.Black,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )

                // Reading the value during composition subscribes this composable to the state, so
                // each edit made through onValueChange recomposes the field with the new text.
                val nameValue = timetableName.value
                // The label and the field each get weight 1f, so they split the row's width
                // equally. The field's text is right-aligned, and the decoration is built from the
                // same state.
                BasicTextField(
                    value = nameValue,
                    onValueChange = { timetableName.value = it },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = Color(0xFF8E8E93),
                        textAlign = TextAlign.End
                    ),
                    cursorBrush = SolidColor(Color(0xFF007AFF)),
                    decorationBox = timetableNameDecoration(timetableName),
                    modifier = Modifier.weight(1f)
                )
            }
            // The 16dp start inset lines the divider up with the rows' text rather than the screen
            // edge.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFE5E5EA),
                modifier = Modifier.padding(start = 16.dp)
            )
            // clickable comes before padding, so the whole padded row responds to taps, not just
            // its inner content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateToSectionTimeSettings)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "上课时间",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.Black,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                // Falls back to the first section time table when the current id matches none
                val scheduleName = (timetableData.sectionTimeTables
                    .firstOrNull { it.id == timetableData.currentSectionTimeTableId }
                    ?: timetableData.sectionTimeTables.firstOrNull())
                    ?.name
                    ?: ""
                // This Text has no weight, so it takes its natural width after the label's
                // weighted share.
                Text(
                    text = scheduleName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color(0xFF8E8E93)
                )
            }
        }
    }
}
