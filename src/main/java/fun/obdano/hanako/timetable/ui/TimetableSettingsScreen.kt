/*
 * Renders a scrollable settings page made of two white cards of tappable rows, each row forwarding
 * its tap to a navigation callback supplied by the caller. TimetableSettingsScreen lays out the
 * cards and dividers, and SettingsItem draws one row of icon, title and optional chevron. Only the
 * timetable-data row passes data onward: the current timetable id read from timetableData. Apart
 * from the remembered scroll position and click lambda, the screen holds no state of its own, so
 * what it shows depends entirely on its arguments at each recomposition.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import compose.icons.FeatherIcons
import compose.icons.feathericons.Calendar
import compose.icons.feathericons.ChevronRight
import compose.icons.feathericons.Cloud
import compose.icons.feathericons.Layers
import compose.icons.feathericons.Sliders
import compose.icons.feathericons.Sun

import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

/**
 * The appearance, sync, display-rules and holiday callbacks default to no-ops, so those rows
 * still render and respond to taps but go nowhere unless a handler is passed.
 */
@Composable
fun TimetableSettingsScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onBack: () -> Unit,
    onNavigateToTimetableData: (timetableId: String) -> Unit,
    onNavigateToAppearance: () -> Unit = {},
    onNavigateToCloudSync: () -> Unit = {},
    onNavigateToDisplayRules: () -> Unit = {},
    onNavigateToHolidays: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val settings = timetableData.settings
    // Read fresh on every recomposition; the remembered click lambda below captures this value, so
    // it must stay one of that lambda's remember keys.
    val currentTimetableId = timetableData.currentTimetableId

    // verticalScroll lets the whole page scroll when the cards are taller than the screen; the
    // light grey background shows in the gaps around the white cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F7))
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Zero elevation keeps the card flat, so the grey page behind it and the rounded corners
        // mark its edges instead of a shadow.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(0.dp)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The lambda is remembered with both the callback and the id as keys, so a new
                // lambda is built when either changes. For example, switching the current
                // timetable from A to B changes the key, and the next tap sends B instead of a
                // stale A.
                SettingsItem(
                    icon = FeatherIcons.Layers,
                    iconColor = Color(0xFFFF3B30),
                    title = "课表数据",
                    showArrow = true,
                    onClick = remember(onNavigateToTimetableData, currentTimetableId) { { onNavigateToTimetableData(currentTimetableId) } }
                )
                // Row padding 16dp, icon 24dp and spacer 12dp put titles at 52dp, so starting the
                // divider at 56dp keeps the icon column unbroken and begins the line just right of
                // where the titles start.
                HorizontalDivider(modifier = Modifier.padding(start = 56.dp), thickness = 0.5.dp, color = Color(0xFFE5E5EA))
                SettingsItem(
                    icon = FeatherIcons.Sun,
                    iconColor = Color(0xFFFF3B30),
                    title = "课表外观",
                    showArrow = true,
                    onClick = onNavigateToAppearance
                )
                HorizontalDivider(modifier = Modifier.padding(start = 56.dp), thickness = 0.5.dp, color = Color(0xFFE5E5EA))
                SettingsItem(
                    icon = FeatherIcons.Cloud,
                    iconColor = Color(0xFFFF3B30),
                    title = "云端同步",
                    showArrow = true,
                    onClick = onNavigateToCloudSync
                )
            }
        }

        // Separates the first card from the second.
        Spacer(Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(0.dp)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This title comes from AppStrings, while the other rows use inline string
                // literals.
                SettingsItem(
                    icon = FeatherIcons.Sliders,
                    iconColor = Color(0xFFFF3B30),
                    title = AppStrings.DISPLAY_RULES,
                    showArrow = true,
                    onClick = onNavigateToDisplayRules
                )
                HorizontalDivider(modifier = Modifier.padding(start = 56.dp), thickness = 0.5.dp, color = Color(0xFFE5E5EA))
                SettingsItem(
                    icon = FeatherIcons.Calendar,
                    iconColor = Color(0xFFFF3B30),
                    title = "节假日设置",
                    showArrow = true,
                    onClick = onNavigateToHolidays
                )
            }
        }

        // Extra bottom space so the last card does not sit flush against the end of the scroll
        // area.
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Applying clickable before padding makes the whole padded row, not just its content, respond to
 * taps, and the ripple fills the full row width.
 */
@Composable
private fun SettingsItem(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    showArrow: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description marks the icon as decorative, leaving the title text to
        // describe the row for accessibility services.
        Icon(icon, null, Modifier.size(24.dp), iconColor)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all remaining width, which pins the chevron to the row's
        // right edge.
        Text(title, Modifier.weight(1f), color = Color.Black, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
        // When showArrow is false no chevron is drawn, and the weighted title simply extends to
        // the row's end.
        if (showArrow) Icon(FeatherIcons.ChevronRight, null, Modifier.size(18.dp), Color(0xFFC7C7CC))
    }
}
