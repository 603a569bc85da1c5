/*
 * Renders a checkbox mirroring a caller-held boolean, and each toggle only updates that state
 * without saving anything here.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun FollowWallpaperThemeCheckbox(followWallpaperTheme: MutableState<Boolean>) {
    Checkbox(checked = followWallpaperTheme.value,
        onCheckedChange = { followWallpaperTheme.value = it })
}
