/*
 * Copies the content behind a Uri and stores the returned path in the background state; a null
 * result keeps the old value.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun saveBackgroundImage(
  context: Context,
  uri: Uri,
  backgroundUri: MutableState<String>,
) {
  val savedPath = copyUriToInternal(context, uri)
  if (savedPath != null) {
    backgroundUri.value = savedPath
  }
}
