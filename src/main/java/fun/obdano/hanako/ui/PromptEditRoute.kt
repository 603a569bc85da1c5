package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository

/**
 * 提示词编辑页面的路由 content lambda.
 */
internal class PromptEditRoute(
    private val authRepository: AuthRepository?,
    // 路由控制对象.
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The value is read from the route path. The literal "new" (the prompts list had no id)
        // becomes null, which the editor treats as a new prompt.
        val promptId = backStackEntry.arguments?.getString("promptId")?.takeIf { it != "new" }
        // The token follows the same rule as the other routes: a null repository or token becomes
        // an empty string.
        val token = authRepository?.token.orEmpty()
        PromptEditScreen(
            token = token,
            promptId = promptId,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
