/*
 * Renders the save button of the section-time editor as a lazy-list item. A click launches a
 * coroutine in the supplied scope that saves the edited table name and times for the given table,
 * then navigates back. The edited values arrive as MutableState holders shared with the caller,
 * and the item passes those holders on to the save call.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.data.SectionTime
import `fun`.obdano.hanako.timetable.data.SectionTimeTable
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SectionTimeEditItemContent(
    private val scope: CoroutineScope,
    private val timetableStore: TimetableStore,
    private val table: SectionTimeTable,
    private val onNavigateBack: () -> Unit,
    private val tableName: MutableState<String>,
    private val times: MutableState<List<SectionTime>>
) {

    /**
     * Called with the LazyItemScope of the list item it renders in, and draws a spacer followed by
     * the full-width rounded save button.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Puts 16 dp of space above the button.
        Spacer(modifier = Modifier.height(16.dp))

        // Remembered so the Button gets the same click lambda across recompositions until the
        // scope, store, table or back callback changes.
        Button(
            onClick = remember(scope, timetableStore, table, onNavigateBack) {
                {
                    // Navigation follows once the save returns
                    scope.launch {
                        saveSectionTimes(
                            timetableStore = timetableStore,
                            table = table,
                            tableName = tableName,
                            times = times
                        )
                        // The save runs in the caller's scope, not in this item's composition.
                        // Leaving only after it returns keeps that scope from being cancelled
                        // mid-save.
                        onNavigateBack()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF007AFF)
            )
        ) {
            SectionTimeSaveLabel()
        }
    }
}
