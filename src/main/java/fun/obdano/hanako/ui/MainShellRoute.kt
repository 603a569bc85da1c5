/*
 * Assembles the main shell screen from three tab objects, one each for home, timetable and
 * settings, built from the services and state this class was given. The State holders go to the
 * tabs as holders rather than as read values, so each tab reads the latest values itself. The
 * selected screen lives in currentScreen, which the caller of this constructor owns, and the shell
 * reports changes back through a setter lambda that writes into it.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

/**
 * 主界面路由 content lambda.
 *
 * 构造 MainShellScreen 及其三个页面插槽.
 */
internal class MainShellRoute(
    private val context: Context,
    private val timetableStore: TimetableStore,
    private val isLoggedIn: State<Boolean>,
    private val settings: State<AppSettings>,
    private val timetableData: State<TimetableData>,
    private val overlayEnabled: State<Boolean>,
    private val hasBg: Boolean,
    private val authRepository: AuthRepository?,
    // 路由控制对象.
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    // 运行时可变对象
    private val hasOverlayPermission: MutableState<Boolean>,
    private val selectedCourse: MutableState<Course?>,
    // MainShellScreen 当前显示的页面
    private val currentScreen: MutableState<Screen>,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Arguments are positional, so their order must match MainShellScreen's parameters:
        // selected screen, its setter, the three tabs, then the background flag. Each run of this
        // body creates fresh tab objects.
        MainShellScreen(
            currentScreen.value,
            { currentScreen.value = it },

            HomeTab(
                context = context,
                settings = settings,
                viewModel = viewModel,
                navController = navController,
                overlayEnabled = overlayEnabled,
                hasOverlayPermission = hasOverlayPermission,
            ),

            TimetableTab(
                timetableStore = timetableStore,
                navController = navController,
                context = context,
                authRepository = authRepository,
                timetableData = timetableData,
                selectedCourse = selectedCourse,
            ),

            SettingsTab(
                authRepository = authRepository,
                isLoggedIn = isLoggedIn,
                navController = navController,
                viewModel = viewModel,
                settings = settings,
            ),

            hasBg,
        )
    }
}
