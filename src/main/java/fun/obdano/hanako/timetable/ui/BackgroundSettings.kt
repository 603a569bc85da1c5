/*
 * Builds the background section of a settings column: a list item whose tap, long press and
 * trailing buttons all edit the same URI state, followed by an opacity slider. Both controls write
 * straight into the MutableState objects passed in, so the caller owns, reads and persists these
 * values.
 */
package `fun`.obdano.hanako.timetable.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun ColumnScope.BackgroundSettings(
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    backgroundUri: MutableState<String?>,
    backgroundOpacity: MutableState<Float>
) {
    ListItem(
        headlineContent = { Text("背景画像") },
        supportingContent = { BackgroundSupportingText(backgroundUri) },
        trailingContent = { BackgroundImageActions(imagePicker, backgroundUri) },
        // Tap picks a new image, long press clears the current one
        modifier = Modifier.combinedClickable(
            onClick = { imagePicker.launch("image/*") },
            onLongClick = { backgroundUri.value = null }
        )
    )
    // The lower bound of 0.1 keeps the background from being set fully transparent from this
    // slider.
    SettingsSliderItem(
        title = "背景透明度",
        value = backgroundOpacity.value,
        onValueChange = { backgroundOpacity.value = it },
        valueRange = 0.1f..1f
    )
}
