/*
 * Saves a prompt through PromptsApi and reports the result with a toast. It updates the prompt
 * when promptId is given and creates a new one when promptId is null. On success it navigates
 * back, and on failure it shows the error message and stays put. In both cases isSaving is cleared
 * at the end.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import `fun`.obdano.hanako.network.PromptsApi

internal suspend fun savePromptAction(
    promptId: String?,
    promptsApi: PromptsApi,
    token: String,
    promptName: MutableState<String>,
    promptContent: MutableState<String>,
    context: Context,
    onNavigateBack: () -> Unit,
    isSaving: MutableState<Boolean>
) {
        val result = if (promptId != null) {
            promptsApi.updatePrompt(
                token = token,
                promptId = promptId,
                name = promptName.value,
                promptContent = promptContent.value
            )
        } else {
            promptsApi.createPrompt(
                token = token,
                name = promptName.value,
                promptContent = promptContent.value
            )
        }

        if (result.isSuccess) {
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            onNavigateBack()
        }
        // This check is separate from the success check above, but a successful result carries no
        // exception, so only one toast is shown.
        result.exceptionOrNull()?.let { error ->
            Toast.makeText(context, "保存失败: ${error.message}", Toast.LENGTH_LONG).show()
        }

        isSaving.value = false
}
