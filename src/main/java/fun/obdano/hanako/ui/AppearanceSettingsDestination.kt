/*
 * Shows the appearance settings screen as a navigation destination. It passes the current
 * appearance from the shared timetable state, and the store, to AppearanceSettingsScreen. A back
 * action that pops the navigation stack is cached in the composer and rebuilt only when a
 * different nav controller instance arrives, so recompositions hand the screen the same callback
 * object.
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
import `fun`.obdano.hanako.timetable.data.AppearanceSettings
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.AppearanceSettingsScreen

internal class AppearanceSettingsDestination(
    val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val timetableData: State<TimetableData>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Navigation calls this with the animation scope and back stack entry, neither of which is
     * read here; changed only reaches the trace call.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C1455@71668L32,1452@71481L241:HanakoApp.kt#js6fe1"
        )
        if (isTraceInProgress()) traceEventStart(
            -505986126,
            changed,
            -1,
            "fun.obdano.hanako.ui.HanakoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HanakoApp.kt:1452)"
        )
        // Reading value during composition subscribes this destination to the state, so a new
        // TimetableData recomposes it with the fresh appearance.
        val appearance: AppearanceSettings = timetableData.value.appearance
        // Back callback is kept across recompositions until the nav controller changes.
        composer.startReplaceGroup(-1391787371)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val changedInstance = composer.changedInstance(navController)
        var remembered = composer.rememberedValue()
        // Composer.Empty marks a slot that was never written, so the first pass always builds the
        // lambda and later passes reuse it.
        if (changedInstance || remembered === Composer.Empty) {
            val newValue: () -> Unit = {
                navController.popBackStack()
            }
            composer.updateRememberedValue(newValue)
            remembered = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = remembered as () -> Unit
        composer.endReplaceGroup()
        (@Composable {
        AppearanceSettingsScreen(
            appearance,
            timetableStore,
            onBack,
        ) } as (Composer, Int) -> Unit)(composer, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
