/*
 * Shows the display rules screen as a navigation destination. It takes the rules out of the shared
 * timetable state and hands them, the store and the full TimetableData to DisplayRulesScreen. A
 * back action that pops the navigation stack is cached in the composer and rebuilt only when the
 * nav controller instance changes, so recompositions reuse the same callback.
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
import `fun`.obdano.hanako.timetable.data.DisplayRules
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.DisplayRulesScreen

internal class DisplayRulesDestination(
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
            "C1463@72032L32,1460@71847L294:HanakoApp.kt#js6fe1"
        )
        if (isTraceInProgress()) traceEventStart(
            1983477875,
            changed,
            -1,
            "fun.obdano.hanako.ui.HanakoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HanakoApp.kt:1460)"
        )
        // The rules come from the value read at this point; because the read happens in
        // composition, a new TimetableData recomposes the screen with fresh rules.
        val displayRules: DisplayRules = timetableData.value.displayRules
        // Back callback is kept across recompositions until the nav controller changes.
        composer.startReplaceGroup(-1391775723)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val changedInstance = composer.changedInstance(navController)
        var remembered = composer.rememberedValue()
        // On the first pass the slot holds Composer.Empty, so the lambda is always created once; a
        // later pass rebuilds it only for a different controller.
        if (changedInstance || remembered === Composer.Empty) {
            val newValue: () -> Unit = {
                navController.popBackStack()
            }
            composer.updateRememberedValue(newValue)
            remembered = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = remembered as () -> Unit
        // Every startReplaceGroup must be closed here, before the screen composes, or the
        // composer's groups fall out of balance.
        composer.endReplaceGroup()
        (@Composable {
        // Besides the extracted rules, the screen gets the whole TimetableData, read again from
        // the state here.
        DisplayRulesScreen(
            displayRules,
            timetableStore,
            onBack,
            timetableData.value,
        ) } as (Composer, Int) -> Unit)(composer, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
