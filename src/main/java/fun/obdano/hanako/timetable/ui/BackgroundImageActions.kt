/*
 * Shows a row of icon buttons that edit a shared background URI: one clears it and one launches
 * the image picker, and writing the state recomposes every reader of it.
 */
package `fun`.obdano.hanako.timetable.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
fun BackgroundImageActions(
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    backgroundUri: MutableState<String?>
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The delete button is shown only while a URI is set, and clearing it to null hides the
        // button on the next recomposition.
        if (backgroundUri.value != null) {
            IconButton(onClick = { backgroundUri.value = null }) {
                Icon(Icons.Default.Delete, "Remove")
            }
        }
        IconButton(onClick = { imagePicker.launch("image/*") }) {
            Icon(Icons.Default.Add, "Pick")
        }
    }
}
