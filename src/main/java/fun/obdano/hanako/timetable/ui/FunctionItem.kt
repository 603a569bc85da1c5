/*
 * Holds an icon and label together with the action run on click.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class FunctionItem(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit
)
