/*
 * Renders a dialog body that lists two widget sizes. Tapping one passes the matching provider
 * class to addWidgetToHome so it can place that widget on the home screen, then hides the dialog
 * by clearing the shared flag.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.widget.DayWidgetProvider2x2
import `fun`.obdano.hanako.widget.DayWidgetProvider2x4

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content.
 */
@Composable
fun ColumnScope.WidgetTypeSettings(
    context: Context,
    showWidgetTypeDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "选择小部件类型",
            color = Color.Black,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(16.dp))
        // clickable comes before padding, so the 12dp vertical padding is inside the tap area,
        // which enlarges the touch target.
        Text(
            text = "今日课程 2*2",
            color = Color.Black,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The flag is cleared only after addWidgetToHome returns; if that call throws,
                    // the flag stays true and the dialog remains open.
                    addWidgetToHome(context, DayWidgetProvider2x2::class.java)
                    showWidgetTypeDialog.value = false
                }
                .padding(vertical = 12.dp)
        )
        Text(
            text = "今日课程 2*4",
            color = Color.Black,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Same flow as the 2*2 entry, differing only in the provider class passed.
                    addWidgetToHome(context, DayWidgetProvider2x4::class.java)
                    showWidgetTypeDialog.value = false
                }
                .padding(vertical = 12.dp)
        )
    }
}
