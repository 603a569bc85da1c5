/*
 * Shows the points exchange screen, reached from the membership screen's exchange action, with the
 * current token and a back action that pops the stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository

/**
 * 积分兑换页面的路由 content lambda.
 */
internal class PointsExchangeRoute(
    private val authRepository: AuthRepository?,
    // 路由控制对象.
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Falls back to an empty string when there is no repository or no token.
        val token = authRepository?.token.orEmpty()
        PointsExchangeScreen(
            token = token,
            onBack = { navController.popBackStack() },
        )
    }
}
