/*
 * Shows the holiday settings screen as a navigation destination, passing the whole timetable data,
 * the store and a back action to HolidaySettingsScreen. The back action pops the navigation stack
 * and is cached in the composer until a different nav controller instance arrives.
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
import `fun`.obdano.hanako.timetable.ui.HolidaySettingsScreen

internal class HolidaySettingsDestination(
    val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val timetableData: State<TimetableData>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C1431@70552L32,1428@70376L230:HanakoApp.kt#js6fe1"
        )
        if (isTraceInProgress()) traceEventStart(
            -1929083301,
            changed,
            -1,
            "fun.obdano.hanako.ui.HanakoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HanakoApp.kt:1428)"
        )
        // The screen gets the entire TimetableData rather than one part, and this read in
        // composition means any change to it recomposes the screen.
        val data = timetableData.value
        // Back callback is kept across recompositions until the nav controller changes.
        composer.startReplaceGroup(-1391823083)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val changedInstance = composer.changedInstance(navController)
        var remembered = composer.rememberedValue()
        // Either a new controller or an empty slot on the first pass causes a fresh lambda;
        // otherwise the remembered one is reused.
        if (changedInstance || remembered === Composer.Empty) {
            val newValue: () -> Unit = {
                navController.popBackStack()
            }
            composer.updateRememberedValue(newValue)
            remembered = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = remembered as () -> Unit
        // The group must be closed before the screen composes so the composer's groups stay
        // balanced.
        composer.endReplaceGroup()
        (@Composable {
        HolidaySettingsScreen(
            data,
            timetableStore,
            onBack,
        ) } as (Composer, Int) -> Unit)(composer, 0)
        // The end event is only emitted under the same tracing check as the start.
        if (isTraceInProgress()) traceEventEnd()
    }
}
