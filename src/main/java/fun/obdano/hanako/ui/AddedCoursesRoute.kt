/*
 * Shows the added-courses screen with the current timetable and store, and routes its back and
 * course-edit requests through the nav controller.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.AddedCoursesScreen

@Composable
internal fun AddedCoursesRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>
) {
    // The callbacks are remembered per navController, so recompositions keep the same lambdas. The
    // edit callback takes a nullable course and passes its id, null included, to courseEditRoute.
    AddedCoursesScreen(
        timetableData = timetableData.value,
        timetableStore = timetableStore,
        onNavigateBack = remember(navController) { { navController.popBackStack() } },
        onNavigateToCourseEdit = remember(navController) { { course -> navController.navigate(courseEditRoute(course?.id)) } }
    )
}
