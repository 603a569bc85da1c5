/*
 * Shows the assistant list settings as a navigation destination, with the assistants and the
 * selected id taken from the settings state and four callbacks built for the screen. Two callbacks
 * navigate: one goes to the creation route and one to a detail route for a given id. They are
 * cached until the nav controller instance changes. The other two forward an id to the view model
 * to delete or select an assistant, and they are cached until the view model instance changes.
 * Each callback sits in its own replace group, read back in the same order on every pass.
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
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AssistantPreset

internal class AssistantSettingsDestination(
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    val settings: State<AppSettings>
) {
    /**
     * Only changed is used, and only for tracing; the scope and back stack entry are not read.
     */
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C1006@48558L111,1009@48713L128,1012@48887L109,1015@49042L109,1004@48434L815:HanakoApp.kt#js6fe1"
        )
        if (isTraceInProgress()) traceEventStart(
            1501334209,
            changed,
            -1,
            "fun.obdano.hanako.ui.HanakoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HanakoApp.kt:1004)"
        )
        // Reading settings.value here and again below subscribes this destination, so any change
        // to AppSettings recomposes the list.
        val assistants: List<AssistantPreset> = settings.value.assistants

        // Navigation callbacks are kept until the nav controller changes.
        composer.startReplaceGroup(-1392526812)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val changedInstance = composer.changedInstance(navController)
        var remembered = composer.rememberedValue()
        if (changedInstance || remembered === Composer.Empty) {
            val newValue: () -> Unit = {
                navController.navigate(
                    "settings_assistant_detail/new"
                )
            }
            composer.updateRememberedValue(newValue)
            remembered = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onCreateAssistant = remembered as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1392521835)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val openNavChanged = composer.changedInstance(navController)
        var rememberedOpen = composer.rememberedValue()
        if (openNavChanged || rememberedOpen === Composer.Empty) {
            // An existing assistant opens at the route that assistantDetailRoute builds from its
            // id, while creation above always uses the fixed new route.
            val newValue: (String) -> Unit = { assistantId ->
                navController.navigate(
                    assistantDetailRoute(
                        assistantId
                    )
                )
            }
            composer.updateRememberedValue(newValue)
            rememberedOpen = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onOpenAssistant = rememberedOpen as (String) -> Unit
        composer.endReplaceGroup()

        // View model callbacks are kept until the view model changes.
        composer.startReplaceGroup(-1392516286)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val deleteViewModelChanged = composer.changedInstance(viewModel)
        var rememberedDelete = composer.rememberedValue()
        // These lambdas key on viewModel instead of navController, so a new view model replaces
        // the delete and select callbacks while the navigation ones stay cached.
        if (deleteViewModelChanged || rememberedDelete === Composer.Empty) {
            val newValue: (String) -> Unit = { assistantId ->
                viewModel.deleteAssistant(
                    assistantId
                )
            }
            composer.updateRememberedValue(newValue)
            rememberedDelete = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onDeleteAssistant = rememberedDelete as (String) -> Unit
        composer.endReplaceGroup()

        // Groups must stay in this fixed order: the composer hands back remembered values by
        // position, so skipping or reordering a group would give a callback the wrong slot.
        composer.startReplaceGroup(-1392511326)
        sourceInformation(composer, "CC(remember):HanakoApp.kt#9igjgp")
        val selectViewModelChanged = composer.changedInstance(viewModel)
        var rememberedSelect = composer.rememberedValue()
        if (selectViewModelChanged || rememberedSelect === Composer.Empty) {
            val newValue: (String) -> Unit = { assistantId ->
                viewModel.selectAssistant(
                    assistantId
                )
            }
            composer.updateRememberedValue(newValue)
            rememberedSelect = newValue
        }
        @Suppress("UNCHECKED_CAST")
        val onSelectAssistant = rememberedSelect as (String) -> Unit
        composer.endReplaceGroup()

        // The selected id is read from the same settings state as the list, so a change to either
        // recomposes this call.
        AssistantSettingsScreen(
            assistants,
            onCreateAssistant,
            onOpenAssistant,
            onDeleteAssistant,
            onSelectAssistant,
            settings.value.selectedAssistantId
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
