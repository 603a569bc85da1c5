/*
 * Copies a picked image into app-private storage, then publishes its absolute path to the Compose
 * state and the widget_settings preferences before calling DayWidgetProviderBase.updateAll.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.widget.DayWidgetProviderBase
import java.io.File
import java.io.FileOutputStream

fun copyEmptyViewImage(
    context: Context,
    sourceUri: Uri,
    emptyViewImageUri: MutableState<String>
) {
    try {
        val inputStream = context.contentResolver.openInputStream(sourceUri)
        // A null stream leaves the state, preferences and widgets unchanged. Both streams are
        // closed on every path, a failed copy included.
        inputStream?.use {
            // The fixed name means each new pick overwrites the previous copy.
            val destFile = File(context.filesDir, "widget_empty_image.png")
            FileOutputStream(destFile).use { outputStream -> it.copyTo(outputStream) }
            
            val filePath = destFile.absolutePath
            // Reached only after the copy finishes; a failed copy throws past the updates below.
            emptyViewImageUri.value = filePath
            
            context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE)
                .edit()
                .putString("empty_view_image_path", filePath)
                .apply()
            
            DayWidgetProviderBase.updateAll(context)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
