/*
 * Shows the class reminder screen and pops the back stack when it asks to go back.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.ui.ClassReminderScreen

@Composable
internal fun ClassReminderRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navController: NavHostController
) {
    // The back lambda is remembered per navController, so it is rebuilt only when the controller
    // changes.
    ClassReminderScreen(
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}
