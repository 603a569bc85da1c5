/*
 * Shows the assistant editor for a navigation entry whose assistantId argument is either "new" or
 * the id of an assistant in the current settings. An id that matches no assistant pops the back
 * stack instead of showing the screen. Otherwise, saving creates or updates the assistant through
 * the view model and then pops back.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AssistantPreset

internal class AssistantEditDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val settings: State<AppSettings>
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val assistantId = entry.arguments?.getString("assistantId")
        val isNew = assistantId == "new"
        val assistant = if (isNew) {
            null
        } else {
            settings.value.assistants.find { it.id == assistantId }
        }
        // An existing id that is no longer in settings.assistants leaves assistant null. The
        // screen then closes itself, and LaunchedEffect(Unit) keeps the pop from repeating on each
        // recomposition.
        if (!isNew && assistant == null) {
            LaunchedEffect(Unit) { navController.popBackStack() }
        } else {
            // The isNew key rebuilds the lambda if the entry switches between create and edit. A
            // new assistant passes only name and prompt, so its other fields are not used.
            val onSave: (AssistantPreset) -> Unit = remember(isNew, viewModel, navController) { { updated: AssistantPreset ->
                if (isNew) {
                    viewModel.createAssistant(updated.name, updated.prompt)
                } else {
                    viewModel.updateAssistant(updated)
                }
                navController.popBackStack()
            } }
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            AssistantEditScreen(
                assistant = assistant,
                isNew = isNew,
                onSave = onSave,
                onNavigateBack = onBack
            )
        }
    }
}
