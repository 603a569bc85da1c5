/*
 * Wires the timetable, course editor, cloud sync, school selection and browser destinations into
 * NavHost, and builds the route strings for the editor and the browser. Stateful route objects are
 * created once through remember, keyed on the NavHostController, and are then invoked with the
 * scope and the entry from currentEntry. The detail, list and browser screens call plain route
 * functions that take both as arguments. courseEditRoute picks between two routes: null gives
 * "timetable_course_edit", while "c1" gives "timetable_course_edit/c1".
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.net.URLEncoder

// NavHost destinations of the timetable screens, course pages, cloud sync and school import.
// Each runs inside `composable(route) { … }`, so the AnimatedContentScope is the receiver and the
// destination's own back-stack entry is the ViewModelStoreOwner that NavHost provides.

/** The back-stack entry of the destination being composed (NavHost provides it as the owner). */
@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/** Route of the course editor: a new course without an id, else the course with that id. */
fun courseEditRoute(courseId: String?): String =
    if (courseId == null) "timetable_course_edit" else "timetable_course_edit/$courseId"

/** Route of the in-app browser; both values are URL-encoded as BrowserRouteContent decodes them. */
fun browserRoute(url: String, name: String): String =
    "browser?url=${URLEncoder.encode(url, "UTF-8")}&name=${URLEncoder.encode(name, "UTF-8")}"

@Composable
fun AnimatedContentScope.TimetableScreen(
    timetableStore: TimetableStore,
    navController: NavHostController,
    context: Context,
    authRepository: AuthRepository,
    timetableData: State<TimetableData>,
    selectedCourse: MutableState<Course?>,
) {
    // The key is only navController, so the object survives recomposition and is rebuilt only for
    // a different controller. A new store, context or repository passed later is not seen by it.
    // timetableData and selectedCourse are State holders, so reading them still yields current
    // values.
    val route = remember(navController) { TimetableRoute(timetableStore, navController, context, authRepository, timetableData, selectedCourse) }
    route(this, currentEntry())
}

@Composable
fun AnimatedContentScope.TimetableCourseEditScreen(
    authRepository: AuthRepository,
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>,
) {
    // Serves the route without an id, so this editor starts from a new course. The by-id screen
    // below uses a separate route class.
    val route = remember(navController) { CourseEditNewRoute(authRepository, timetableStore, navController, timetableData) }
    route(this, currentEntry())
}

@Composable
fun AnimatedContentScope.TimetableCourseEditByIdScreen(
    timetableStore: TimetableStore,
    navController: NavHostController,
    authRepository: AuthRepository,
    timetableData: State<TimetableData>,
) {
    val route = remember(navController) { CourseEditRoute(timetableStore, navController, authRepository, timetableData) }
    route(this, currentEntry())
}

@Composable
fun AnimatedContentScope.CourseDetailScreen(
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>,
) = CourseDetailRoute(this, currentEntry(), timetableStore, navController, timetableData)

@Composable
fun AnimatedContentScope.AddedCoursesScreen(
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>,
) = AddedCoursesRoute(this, currentEntry(), timetableStore, navController, timetableData)

@Composable
fun AnimatedContentScope.CloudSyncScreen(
    navController: NavHostController,
    authRepository: AuthRepository,
    timetableStore: TimetableStore,
    timetableData: State<TimetableData>,
) {
    val route = remember(navController) { CloudSyncRoute(navController, authRepository, timetableStore, timetableData) }
    // Unlike the other remembered routes, this one is drawn through Content rather than invoked as
    // a function.
    route.Content(this, currentEntry())
}

@Composable
fun AnimatedContentScope.SchoolSelectScreen(navController: NavHostController, context: Context) {
    val route = remember(navController) { SchoolSelectRoute(navController, context) }
    route(this, currentEntry())
}

/**
 * browserRoute encodes both values with URLEncoder, so a name such as "A&B" arrives as "A%26B" and
 * a space arrives as "+". Neither can split the query string.
 */
@Composable
fun AnimatedContentScope.BrowserScreen(
    context: Context,
    navController: NavHostController,
    timetableStore: TimetableStore,
    settings: State<AppSettings>,
) = BrowserRouteContent(currentEntry(), context, navController, timetableStore, settings)
