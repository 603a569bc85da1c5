/*
 * Supplies the about destination's composable, giving AboutScreen a back action that pops the
 * navigation stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AboutContent(
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Remembered per controller, so recomposition hands AboutScreen the same lambda instance.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        AboutScreen(onBack)
    }
}
