/*
 * Shows the timetable about screen as a navigation destination, with back handled by popping the
 * stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.ui.TimetableAboutScreen

/**
 * 课表“关于”页面的路由 content lambda.
 */
internal class TimetableAboutRoute(
    // 路由控制对象.
    private val navController: NavHostController,
) {
    /**
     * The backStackEntry parameter is unused, because the screen takes no arguments from the
     * route.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TimetableAboutScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
