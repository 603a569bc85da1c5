/*
 * Shows the timetable manager as a navigation destination, passing the timetable data and store to
 * TimetableManagerScreen along with two navigation callbacks. One callback pops the back stack.
 * The other opens the timetable editor route, either for an existing id or for a new timetable.
 * Both lambdas are cached in separate replace groups and rebuilt only when the nav controller
 * instance changes, so recompositions reuse the same callback objects.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.TimetableManagerScreen

internal class TimetableManagerDestination(
    val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val timetableData: State<TimetableData>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Only changed is used, and only by the trace call; scope and back stack entry are not read.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C1439@70902L32,1440@70988L349,1436@70725L634:HanakoApp.kt#js6fe1"
        )
        if (isTraceInProgress()) traceEventStart(
            1299517169,
            changed,
            -1,
            "fun.obdano.hanako.ui.HanakoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HanakoApp.kt:1436)"
        )
        // Reading the state in composition subscribes this destination, so a new TimetableData
        // recomposes the manager.
        val data = timetableData.value

        // Navigation callbacks are kept until the nav controller changes.
        composer.startReplaceGroup(-1391811883)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val onBackNavChanged = composer.changedInstance(navController)
        var rememberedOnBack = composer.rememberedValue()
        if (onBackNavChanged || rememberedOnBack === Composer.Empty) {
            val newValue: () -> Unit = {
                navController.popBackStack()
            }
            composer.updateRememberedValue(newValue)
            rememberedOnBack = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = rememberedOnBack as () -> Unit
        composer.endReplaceGroup()

        // A second group holds the editor callback; it must follow the back group in the same
        // order every pass because remembered values are matched by position.
        composer.startReplaceGroup(-1391808814)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val openEditorNavChanged = composer.changedInstance(navController)
        var rememberedOpenEditor = composer.rememberedValue()
        if (openEditorNavChanged || rememberedOpenEditor === Composer.Empty) {
            // A null id opens the editor for a new timetable.
            val newValue: (String?) -> Unit = { id ->
                val route =
                        if (id != null) {
                            "timetable_data/${id}"
                        } else {
                            "timetable_data/new"
                        }
                navController.navigate(route)
            }
            // For example, id "a1" navigates to timetable_data/a1, and null navigates to
            // timetable_data/new.
            composer.updateRememberedValue(newValue)
            rememberedOpenEditor = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onOpenEditor = rememberedOpenEditor as (String?) -> Unit
        composer.endReplaceGroup()

        (@Composable {
        // The screen receives both callbacks; onOpenEditor takes a nullable id, so the screen can
        // open either an existing timetable or a new one.
        TimetableManagerScreen(
            data,
            timetableStore,
            onBack,
            onOpenEditor,
        ) } as (Composer, Int) -> Unit)(composer, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
