/*
 * Shows the prompt list and turns its edit requests into navigation to the prompt editor route.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository

/**
 * 提示词列表页面的路由 content lambda.
 */
internal class PromptsRoute(
    private val authRepository: AuthRepository?,
    // 路由控制对象.
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val token = authRepository?.token.orEmpty()
        // A null id is sent as the path segment "new", which the editor route maps back to null,
        // and id 7 gives "prompt_edit/7". The callback's second argument is ignored.
        PromptsScreen(
            token = token,
            onBack = { navController.popBackStack() },
            onEdit = { promptId, _ -> navController.navigate("prompt_edit/${promptId ?: "new"}") },
        )
    }
}
