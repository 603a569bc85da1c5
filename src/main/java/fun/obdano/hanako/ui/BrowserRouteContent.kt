/*
 * Opens the in-app browser route by URL-decoding its url and name arguments and reading the first
 * enabled provider and the HTTPS trust flag from current settings. It then builds remembered
 * callbacks and hands them to BrowserScreen. The callbacks handle back navigation, saving courses
 * on the IO dispatcher, and AI parsing of page HTML. The remember keys mean each callback is
 * rebuilt only when its inputs change.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.shared.model.CourseEntry
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.BrowserScreen
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun BrowserRouteContent(
    entry: NavBackStackEntry,
    context: Context,
    navController: NavHostController,
    timetableStore: TimetableStore,
    settingsState: State<AppSettings>,
) {
    // A missing argument becomes an empty string, which decodes to an empty string.
    val encodedUrl = entry.arguments?.getString("url") ?: ""
    // Decoding turns escapes and plus signs back into characters, so "a%20b+c" becomes "a b c".
    val url = URLDecoder.decode(encodedUrl, "UTF-8")
    val encodedName = entry.arguments?.getString("name") ?: ""
    val name = URLDecoder.decode(encodedName, "UTF-8")
    val settings = settingsState.value
    // With no enabled provider this is null, so the model and the provider name passed to
    // BrowserScreen both become "" and parsing stays off.
    val provider = settings.providers.firstOrNull { it.enabled }
    val model = provider?.chatModel ?: ""
    val trustAllHttps = settings.trustAllHttpsCertificates

    // AI course parsing is only offered when an enabled provider has a chat model set.
    val onParseCourses = provider?.takeIf { model.isNotBlank() }?.let { p ->
        remember<suspend (String) -> Pair<List<Course>, String?>>(context, p, model, trustAllHttps) {
            { html -> parseCourses(context, p, model, trustAllHttps, html) }
        }
    }

    val scope = rememberCoroutineScope()
    // popBackStack returns a Boolean, so the trailing Unit makes this lambda return Unit.
    val navigateBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val saveCourses = remember(scope, timetableStore) {
        { courses: List<CourseEntry>, semesterName: String ->
            scope.launch(Dispatchers.IO) { timetableStore.saveCourses(courses, semesterName) }
            Unit
        }
    }
    val saveCoursesNamed = remember(scope, name, timetableStore) {
        { courses: List<CourseEntry>, semesterName: String ->
            scope.launch(Dispatchers.IO) {
                // A blank semester name falls back to the decoded route name, so "  " saves under
                // that name.
                val title = semesterName.ifBlank { name }
                timetableStore.saveCourses(courses, title)
            }
            Unit
        }
    }

    BrowserScreen(
        url,
        name,
        navigateBack,
        saveCourses,
        saveCoursesNamed,
        onParseCourses,
        provider?.name ?: "",
        trustAllHttps,
    )
}
