package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class AboutContent(
    private val navController: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Remembered per controller, so AboutScreen receives the same lambda across
        // recompositions.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        AboutScreen(onBack)
    }
}
