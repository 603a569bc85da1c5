/*
 * Shows the membership screen with the current auth token, and routes its back and exchange
 * actions through the navigation controller.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository

/**
 * 会员页面的路由 content lambda.
 */
internal class MembershipRoute(
    private val authRepository: AuthRepository?,
    // 路由控制对象.
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A null repository or a null token becomes an empty string, so the screen always receives
        // a non-null token.
        val token = authRepository?.token.orEmpty()
        MembershipScreen(
            token = token,
            onBack = { navController.popBackStack() },
            onNavigateToExchange = { navController.navigate("points_exchange") },
        )
    }
}
