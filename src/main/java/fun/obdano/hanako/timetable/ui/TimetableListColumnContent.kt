/*
 * Renders every timetable as a lazy list that switches between a navigable view and a selectable
 * edit layout. The caller owns all state through MutableState holders: isEditMode picks the
 * layout, selectedTimetable holds the single checked timetable, and the rename and delete buttons
 * only raise flags (showEditDialog, showDeleteConfirm) for the caller to act on.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableData

// Card content: a lazy list of all timetables, keyed by timetable id.
@Composable
internal fun ColumnScope.TimetableListColumnContent(
    timetableData: TimetableData,
    onNavigateToTimetableData: (timetableId: String) -> Unit,
    isEditMode: MutableState<Boolean>,
    selectedTimetable: MutableState<Timetable?>,
    showEditDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Timetable?>,
) {

    // The item lambda is remembered only against the data and the navigation callback. isEditMode
    // and selectedTimetable are read inside each item's composable body, so toggling them
    // recomposes the items without rebuilding this lambda.
    val listContent: LazyListScope.() -> Unit = remember(timetableData, onNavigateToTimetableData) {{
        val timetables = timetableData.timetables
        // Keying by id lets Compose keep item state when the list reorders; two timetables sharing
        // an id make LazyColumn throw on the duplicate key.
        items(
            timetables,
            key = { it.id }
        ) { timetable ->
            if (!isEditMode.value) {
                // In view mode the whole card is the tap target, and only the timetable id is
                // passed to the navigation callback.
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigateToTimetableData(timetable.id) },
                    colors = CardDefaults.outlinedCardColors()
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(
                            timetable.name,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            timetable.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            } else {
                // Edit mode drops the click handler, so tapping a card no longer navigates, and
                // selection goes through the checkbox instead.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is single: checking B while A is selected replaces A with B, and
                    // unchecking clears the selection to null.
                    Checkbox(
                        checked = selectedTimetable.value?.id == timetable.id,
                        onCheckedChange = { checked ->
                            selectedTimetable.value = if (checked) timetable else null
                        }
                    )
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.outlinedCardColors()
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(
                                timetable.name,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                timetable.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                when (timetables.size) {
                    // With exactly one timetable it is selected automatically. The Unit key runs
                    // this once each time the item enters composition in edit mode, so a later
                    // uncheck stays until edit mode is entered again.
                    1 -> LaunchedEffect(Unit) { selectedTimetable.value = timetables[0] }
                }
                // Each edit-mode item renders this action row beneath its own card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(onClick = { showEditDialog.value = true }) { Text("重命名") }
                    val selected = selectedTimetable.value
                    if (selected != null) {
                        // Delete shows only once something is selected, and it hands over the
                        // timetable captured at this composition to the confirmation state.
                        Button(onClick = { showDeleteConfirm.value = selected }) { Text("删除") }
                    }
                }
            }
        }
    }}
    LazyColumn(content = listContent)
}
