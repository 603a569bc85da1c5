package `fun`.obdano.hanako.timetable.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so the process holds a single DataStore for the "timetable_settings" file.
 */
internal val Context.timetableDataStore by preferencesDataStore(name = "timetable_settings")
