/*
 * Shows the FAQ screen as a navigation destination, with its back action popping the navigation
 * back stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * 常见问题页面的路由 content lambda.
 */
internal class FaqRoute(
    // 路由控制对象.
    private val navController: NavHostController,
) {
    /**
     * The backStackEntry parameter is unused, because the screen takes no arguments from the
     * route.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        FaqScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
