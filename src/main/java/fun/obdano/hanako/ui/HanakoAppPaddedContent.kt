/*
 * Builds the app's main navigation graph and shows it inside the scaffold's inner padding. Callers
 * create the class once with every shared state holder and service, then call it like a function
 * from a composable, passing the padding. The invoke method sets up a NavHost that starts at the
 * home shell, adjusts padding for the chat route and screens with their own top bar, and gives
 * push and pop navigation mirrored slide-and-fade animations. Each route passes a subset of the
 * same State, MutableState, store and repository objects to its screen, so a change made on one
 * screen shows up on every other screen that reads that object.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: each field is a reference handed in by the caller, and the
 * MutableState fields are written by screens further down. Because currentRoute and hasOwnTopBar
 * are plain values, a new instance must be built whenever they change, or the padding rules below
 * will use stale values.
 */
class HanakoAppPaddedContent(
    private val currentRoute: String?,
    private val hasOwnTopBar: Boolean,
    private val navController: NavHostController,
    private val settings: State<AppSettings>,
    private val overlayEnabled: State<Boolean>,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val timetableData: State<TimetableData>,
    private val timetableStore: TimetableStore,
    private val authRepository: AuthRepository,
    private val isLoggedIn: State<Boolean>,
    private val hasBg: Boolean,
    private val scope: CoroutineScope,
    private val currentScreen: MutableState<Screen>,
    private val hasOverlayPermission: MutableState<Boolean>,
    private val selectedCourse: MutableState<Course?>,
    private val currentUser: MutableState<User?>,
    private val isUpdatingProfile: MutableState<Boolean>,
) {
    /**
     * Reads currentRoute and hasOwnTopBar only to compute padding; the routes themselves are
     * always the same set.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The route strings registered below must match the strings callers pass to
        // navController.navigate, including any argument slots; a route not listed here fails to
        // resolve.
        NavHost(
            navController = navController,
            startDestination = "home_shell",
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(
                    start = innerPadding.calculateLeftPadding(LayoutDirection.Ltr),
                    top = when {
                        // The chat screen draws edge to edge, so it gets neither top nor bottom
                        // inset; this check comes first, so chat wins even when hasOwnTopBar is
                        // false.
                        currentRoute == "chat" -> 0.dp
                        // A screen that draws its own top bar handles the top inset itself, so
                        // only the top is zeroed. The bottom inset still applies.
                        hasOwnTopBar -> 0.dp
                        else -> innerPadding.calculateTopPadding()
                    },
                    end = innerPadding.calculateRightPadding(LayoutDirection.Ltr),
                    bottom = when {
                        // Only chat drops the bottom inset. For example, a settings route with
                        // hasOwnTopBar true gets top 0.dp but keeps the full bottom padding.
                        currentRoute == "chat" -> 0.dp
                        else -> innerPadding.calculateBottomPadding()
                    }
                ),
            enterTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
                {
                    // Forward enter: the new screen starts one full width to the right (offset =
                    // width) and springs into place. A damping ratio of 1f means the spring
                    // settles without overshoot, while the fade-in runs over 300 ms. Each
                    // transition lambda is wrapped in remember, so NavHost gets the same instance
                    // on every recomposition.
                    slideInHorizontally(
                        animationSpec = spring(dampingRatio = 1f, stiffness = 1500f),
                        initialOffsetX = { it }
                    ) + fadeIn(animationSpec = tween(durationMillis = 300), initialAlpha = 0f)
                }
            },
            exitTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
                {
                    // Forward exit: the old screen only moves one third of its width to the left,
                    // for example -360 px on a 1080 px wide screen, which gives a parallax look.
                    // Its 200 ms fade ends before the 300 ms slide does.
                    slideOutHorizontally(
                        animationSpec = tween(durationMillis = 300),
                        targetOffsetX = { -it / 3 }
                    ) + fadeOut(animationSpec = tween(durationMillis = 200), targetAlpha = 0f)
                }
            },
            popEnterTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
                {
                    // Pop enter mirrors the forward exit: the screen being returned to starts at
                    // minus one third of the width and springs back to zero, so back navigation
                    // retraces the forward motion.
                    slideInHorizontally(
                        animationSpec = spring(dampingRatio = 1f, stiffness = 1500f),
                        initialOffsetX = { -it / 3 }
                    ) + fadeIn(animationSpec = tween(durationMillis = 300), initialAlpha = 0f)
                }
            },
            popExitTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
                {
                    // Pop exit mirrors the forward enter: the screen being closed slides a full
                    // width to the right while fading out over 200 ms.
                    slideOutHorizontally(
                        animationSpec = spring(dampingRatio = 1f, stiffness = 1500f),
                        targetOffsetX = { it }
                    ) + fadeOut(animationSpec = tween(durationMillis = 200), targetAlpha = 0f)
                }
            },
        ) {
                // Start destination. It gets the widest set of shared state, including
                // currentScreen, hasOverlayPermission and selectedCourse, which the timetable
                // routes below also use.
                composable("home_shell") {
                    HomeShellScreen(
                        hasBg = hasBg,
                        currentScreen = currentScreen,
                        context = context,
                        settings = settings,
                        viewModel = viewModel,
                        navController = navController,
                        overlayEnabled = overlayEnabled,
                        hasOverlayPermission = hasOverlayPermission,
                        timetableStore = timetableStore,
                        authRepository = authRepository,
                        timetableData = timetableData,
                        selectedCourse = selectedCourse,
                        isLoggedIn = isLoggedIn,
                    )
                }
                // Takes no arguments; its only special handling in this graph is the zero padding
                // set above.
                composable("chat") {
                    ChatScreen()
                }
                // The settings routes share one viewModel and one settings State, so a value
                // changed on one settings page is what the others read.
                composable("settings_model") { SettingsModelScreen(authRepository = authRepository, viewModel = viewModel, settings = settings) }
                composable("settings_assistant") { SettingsAssistantScreen(navController = navController, viewModel = viewModel, settings = settings) }
                // The assistantId path argument is not passed to the screen here; the lambda
                // ignores its back stack entry.
                composable("settings_assistant_detail/{assistantId}") { SettingsAssistantDetailScreen(viewModel = viewModel, navController = navController, settings = settings) }
                composable("settings_more") { SettingsMoreScreen(viewModel = viewModel, settings = settings) }
                composable("settings_debug_logs") { SettingsDebugLogsScreen(viewModel = viewModel) }
                // Gets currentUser and isUpdatingProfile as MutableState along with the coroutine
                // scope, so it can update the profile. The check-in route below reads and shares
                // the same currentUser holder.
                composable("settings_user_profile") { SettingsUserProfileScreen(scope = scope, authRepository = authRepository, context = context, navController = navController, currentUser = currentUser, isUpdatingProfile = isUpdatingProfile) }
                composable("settings_check_in") { SettingsCheckInScreen(authRepository = authRepository, currentUser = currentUser) }
                composable("settings_about") { SettingsAboutScreen(navController = navController) }
                composable("timetable_about") { TimetableAboutScreen(navController = navController) }
                composable("membership") { MembershipScreen(authRepository = authRepository, navController = navController) }
                composable("points_exchange") { PointsExchangeScreen(authRepository = authRepository, navController = navController) }
                // prompts and prompt_edit/{promptId} are separate routes; the id travels only in
                // the route string.
                composable("prompts") { PromptsScreen(authRepository = authRepository, navController = navController) }
                composable("prompt_edit/{promptId}") { PromptEditScreen(authRepository = authRepository, navController = navController) }
                composable("faq") { FaqScreen(navController = navController) }
                // Gets the same selectedCourse holder as the home shell, so a course picked in one
                // place is seen in the other.
                composable("timetable") { TimetableScreen(timetableStore = timetableStore, navController = navController, context = context, authRepository = authRepository, timetableData = timetableData, selectedCourse = selectedCourse) }
                // Two distinct patterns: "timetable_course_edit" matches this one, while
                // "timetable_course_edit/12" matches the {courseId} route on the next line. Each
                // gets its own screen composable.
                composable("timetable_course_edit") { TimetableCourseEditScreen(authRepository = authRepository, timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("timetable_course_edit/{courseId}") { TimetableCourseEditByIdScreen(timetableStore = timetableStore, navController = navController, authRepository = authRepository, timetableData = timetableData) }
                // The timetable configuration routes from here on all take timetableStore and
                // timetableData, and most also take navController. The store is the shared object
                // they write through, and the State is what they read.
                composable("timetable_semester_settings") { TimetableSemesterSettingsScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("timetable_settings") { TimetableSettingsScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("cloud_sync") { CloudSyncScreen(navController = navController, authRepository = authRepository, timetableStore = timetableStore, timetableData = timetableData) }
                composable("timetable_data/{timetableId}") { TimetableDataScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("section_time_settings") { SectionTimeSettingsScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("section_time_edit/{sectionTimeTableId}") { SectionTimeEditScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("global_settings") { GlobalSettingsScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                // Takes only navController, so it reads no timetable state passed from this graph.
                composable("class_reminder") { ClassReminderScreen(navController = navController) }
                composable("added_courses") { AddedCoursesScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("course_detail/{courseId}") { CourseDetailScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("timetable_holiday_settings") { TimetableHolidaySettingsScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("timetable_manager") { TimetableManagerScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("timetable_appearance") { TimetableAppearanceScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                composable("timetable_display_rules") { TimetableDisplayRulesScreen(timetableStore = timetableStore, navController = navController, timetableData = timetableData) }
                // Receives context but no timetable objects; any selection it makes has to reach
                // other screens by some means other than these parameters.
                composable("school_select") { SchoolSelectScreen(navController = navController, context = context) }
                // Declares url and name as query arguments, so callers build routes such as
                // "browser?url=...&name=...". A url value that itself contains ? or & would break
                // the query unless it is encoded.
                composable("browser?url={url}&name={name}") { BrowserScreen(context = context, navController = navController, timetableStore = timetableStore, settings = settings) }
                composable("hanako_history") { HanakoHistoryScreen(viewModel = viewModel, navController = navController, settings = settings) }
                // Only settings is passed; historyId reaches the screen through the route string
                // alone.
                composable("hanako_history_detail/{historyId}") { HanakoHistoryDetailScreen(settings = settings) }
                composable("settings_provider") { SettingsProviderScreen(navController = navController, settings = settings) }
                // Last route in the graph; provider detail is keyed by the providerId path segment
                // and shares the settings State with the provider list above.
                composable("settings_provider_detail/{providerId}") { SettingsProviderDetailScreen(navController = navController, settings = settings) }
            }
        }
}
