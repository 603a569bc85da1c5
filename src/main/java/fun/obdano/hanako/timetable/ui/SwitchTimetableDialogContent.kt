/*
 * Renders the picker for the current timetable as a Compose dialog body: a title, one radio row
 * per timetable (or a placeholder when there are none), and a Cancel/Load button row. Every tap
 * writes only to the shared selectedId state, and nothing is saved until Load. Load launches
 * switchCurrentTimetable in the supplied scope with the store, selectedId and the dialog flag.
 * Cancel writes only to showSwitchTimetableDialog. currentId must be the timetable in use, because
 * Load's enabled state is computed against it on each composition.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the dialog for choosing the current timetable. The choice lives in selectedId, which the
 * caller owns, so it outlasts this object.
 */
internal class SwitchTimetableDialogContent(
    private val timetables: List<Timetable>,
    private val selectedId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val timetableStore: TimetableStore,
    private val currentId: String?,
    private val showSwitchTimetableDialog: MutableState<Boolean>,
) {
    /**
     * Reads selectedId.value while composing, so each write from a row or radio button recomposes
     * this body: the radio mark moves and Load's enabled state is checked again. timetables and
     * currentId are plain constructor values, so showing a changed list needs a new instance.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title color is fixed to black rather than taken from the theme, so it stays
            // black whatever surface the theme draws behind it.
            Text(
                text = "设置当前课表",
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(16.dp))
            // With no timetables only a placeholder is shown, but the buttons below are still
            // drawn.
            if (timetables.isEmpty()) {
                Text(
                    text = "暂无课表",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Rows follow the list order as given. Selection is matched by id alone, so two
                // timetables sharing an id would both show as selected.
                for (t in timetables) {
                    // The whole row sets the same id as its radio button, so tapping the name also
                    // selects it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedId.value = t.id }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // selected is a plain id comparison. When selectedId is null or holds an
                        // id that is not in the list, every radio button shows unselected.
                        RadioButton(
                            selected = (selectedId.value == t.id),
                            onClick = { selectedId.value = t.id }
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            t.name,
                            color = Color.Black,
                            style = MaterialTheme.typography.bodyLarge

                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // End alignment pushes Cancel and Load to the right edge, with the 8 dp spacer between
            // them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only hides the dialog. selectedId keeps whatever was picked.
                TextButton(onClick = { showSwitchTimetableDialog.value = false }) { Text("取消") }
                Spacer(Modifier.width(8.dp))
                // Load is disabled while the selection equals currentId, so re-picking the
                // timetable already in use does nothing. When both are null it is disabled as
                // well.
                Button(
                    onClick = {
                        scope.launch {
                            // Runs in scope, outside the click handler. The dialog flag is passed
                            // along rather than cleared here, so this button never closes the
                            // dialog itself.
                            switchCurrentTimetable(
                                store = timetableStore,
                                selectedId = selectedId,
                                showSwitchTimetableDialog = showSwitchTimetableDialog
                            )
                        }
                    },
                    enabled = selectedId.value != currentId
                ) { Text("加载") }
            }
        }
    }
}
