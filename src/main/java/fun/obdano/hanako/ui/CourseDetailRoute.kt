/*
 * Finds the course named by the entry's courseId argument in the current timetable. It shows that
 * course's detail screen, or leaves when no course matches.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.CourseDetailScreen

@Composable
internal fun CourseDetailRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>
) {
    // A missing argument bundle or a missing key gives a null id.
    val courseId = entry.arguments?.getString("courseId")
    // find returns the first course whose id equals courseId, or null if none does. This runs
    // again on each recomposition, so a course removed from the data lands in the else branch.
    val course = timetableData.value.courses.find { it.id == courseId }
    if (course != null) {
        // Edit requests navigate to the route that courseEditRoute builds from the course's id.
        CourseDetailScreen(
            course = course,
            data = timetableData.value,
            store = timetableStore,
            onBack = remember(navController) { { navController.popBackStack() } },
            onEdit = remember(navController) { { c -> navController.navigate(courseEditRoute(c.id)) } }
        )
    } else {
        // The course is gone, so leave this screen once, as an effect, unless it was already left.
        LaunchedEffect(entry) { if (navController.currentBackStackEntry == entry) navController.popBackStack() }
    }
}
