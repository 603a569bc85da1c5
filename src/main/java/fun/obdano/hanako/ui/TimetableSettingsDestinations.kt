/*
 * Maps each timetable settings route onto its NavHost destination, handing each route the store,
 * the controller and the shared TimetableData state where it takes them. The targets come in
 * several calling shapes: invokable objects taking scope and entry, objects with a Content method,
 * and composable functions taking scope and entry as their first two arguments. The rest are
 * destinations whose invoke is called with the composer and 0 written out, and about-style routes
 * invoked inside with. None is remembered, so each recomposition constructs a fresh route object.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

/*
 * NavHost wrappers of the timetable settings routes. Each runs its route object with the
 * destination's AnimatedContentScope (the receiver that NavHost's content lambda has) and its
 * back-stack entry, which NavHost provides as the ViewModelStoreOwner of the destination.
 */

@Composable
private fun backStackEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * The new route is called straight away through the invoke operator, so one expression both builds
 * it and renders it.
 */
@Composable
fun AnimatedContentScope.TimetableSemesterSettingsScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    SemesterSettingsRoute(timetableStore, navController, timetableData)(this, backStackEntry())

/**
 * Content receives the scope as an ordinary first argument rather than as a receiver, followed by
 * the entry.
 */
@Composable
fun AnimatedContentScope.TimetableSettingsScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    TimetableSettingsRoute(timetableStore, navController, timetableData).Content(this, backStackEntry())

@Composable
fun AnimatedContentScope.TimetableDataScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    TimetableDataRoute(timetableStore, navController, timetableData).Content(this, backStackEntry())

/**
 * The section time and global settings routes are plain calls, so scope and entry come first and
 * the dependencies follow.
 */
@Composable
fun AnimatedContentScope.SectionTimeSettingsScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    SectionTimeSettingsRoute(this, backStackEntry(), timetableStore, navController, timetableData)

@Composable
fun AnimatedContentScope.SectionTimeEditScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    SectionTimeEditRoute(this, backStackEntry(), timetableStore, navController, timetableData)

@Composable
fun AnimatedContentScope.GlobalSettingsScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    GlobalSettingsRoute(this, backStackEntry(), timetableStore, navController, timetableData)

/**
 * Needs only the controller; no store or timetable data reaches the reminder route.
 */
@Composable
fun AnimatedContentScope.ClassReminderScreen(navController: NavHostController) =
    ClassReminderRoute(this, backStackEntry(), navController)

/**
 * The four arguments must stay in invoke's declared order: scope, entry, current composer, then 0.
 */
@Composable
fun AnimatedContentScope.TimetableHolidaySettingsScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    HolidaySettingsDestination(timetableStore, navController, timetableData)(this, backStackEntry(), currentComposer, 0)

@Composable
fun AnimatedContentScope.TimetableManagerScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    TimetableManagerDestination(timetableStore, navController, timetableData)(this, backStackEntry(), currentComposer, 0)

@Composable
fun AnimatedContentScope.TimetableAppearanceScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    AppearanceSettingsDestination(timetableStore, navController, timetableData)(this, backStackEntry(), currentComposer, 0)

@Composable
fun AnimatedContentScope.TimetableDisplayRulesScreen(timetableStore: TimetableStore, navController: NavHostController, timetableData: State<TimetableData>) =
    DisplayRulesDestination(timetableStore, navController, timetableData)(this, backStackEntry(), currentComposer, 0)

/**
 * with makes the route a receiver while this AnimatedContentScope stays available, so invoke is
 * passed only the entry.
 */
@Composable
fun AnimatedContentScope.TimetableAboutScreen(navController: NavHostController) =
    with(TimetableAboutRoute(navController)) { invoke(backStackEntry()) }

@Composable
fun AnimatedContentScope.FaqScreen(navController: NavHostController) =
    with(FaqRoute(navController)) { invoke(backStackEntry()) }
