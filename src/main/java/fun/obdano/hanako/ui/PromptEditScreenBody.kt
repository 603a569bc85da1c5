/*
 * Renders the prompt editor body. While the loading flag is set it shows only a centred spinner.
 * Otherwise it shows a column with the name field, content field and word-count row, each in a
 * rounded surface, and a save button pinned to the bottom. The name and content fields write to
 * the same MutableState objects that the save lambda reads when clicked. Saving runs in the
 * caller's coroutine scope after client-side checks, and the saving flag is set first.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.chat.IOSColors
import `fun`.obdano.hanako.chat.IOSRadius
import `fun`.obdano.hanako.chat.IOSSpacing
import `fun`.obdano.hanako.network.PromptsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * currentWordCount and maxWords are plain Ints fixed for each instance, so the caller must build a
 * new instance for them to change. The MutableState fields are read again on every recomposition.
 */
internal class PromptEditScreenBody(
    private val isLoadingState: MutableState<Boolean>,
    private val context: Context,
    private val currentWordCount: Int,
    private val maxWords: Int,
    private val scope: CoroutineScope,
    private val promptId: String?,
    private val promptsApi: PromptsApi,
    private val token: String,
    private val onNavigateBack: () -> Unit,
    private val promptNameState: MutableState<String>,
    private val promptContentState: MutableState<String>,
    private val isSavingState: MutableState<Boolean>,
    private val hasChangesState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // While loading, the form is not composed at all, so no field or button exists until the
        // caller clears this flag.
        if (isLoadingState.value) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(36.dp), strokeWidth = 3.dp)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = IOSSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(IOSSpacing.lg),
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(IOSSpacing.lg))
                Surface(shape = RoundedCornerShape(IOSRadius.large), color = MaterialTheme.colorScheme.surface, shadowElevation = 0.5.dp) {
                    PromptNameField(promptNameState)
                }
                Surface(shape = RoundedCornerShape(IOSRadius.large), color = MaterialTheme.colorScheme.surface, shadowElevation = 0.5.dp) {
                    PromptContentField(promptContentState).invoke()
                }
                Surface(shape = RoundedCornerShape(IOSRadius.large), color = MaterialTheme.colorScheme.surface, shadowElevation = 0.5.dp) {
                    WordCountRow(currentWordCount, maxWords).invoke()
                }
                // Weight 1 takes all leftover column height, which pushes the button and its
                // trailing spacer to the bottom edge.
                Spacer(modifier = Modifier.weight(1f))
                // Validates the input and starts saving in the background
                val onClick: () -> Unit = remember(context, currentWordCount, maxWords, scope, promptId, promptsApi, token, onNavigateBack) {
                    {
                        // The checks run in order and stop at the first failure, each showing a
                        // short toast. For example, a blank name with 600 of 500 words reports
                        // only the name. State values are read at click time, so the remembered
                        // lambda sees current text even though those states are not among its
                        // keys.
                        if (promptNameState.value.isBlank()) {
                            Toast.makeText(context, "请输入提示词名称", Toast.LENGTH_SHORT).show()
                        } else if (promptContentState.value.isBlank()) {
                            Toast.makeText(context, "请输入提示词内容", Toast.LENGTH_SHORT).show()
                        } else if (currentWordCount > maxWords) {
                            Toast.makeText(context, "内容超过字数上限", Toast.LENGTH_SHORT).show()
                        } else {
                            // This is set before launching, so the next recomposition disables the
                            // button and a second tap cannot start another save.
                            isSavingState.value = true
                            scope.launch {
                                // savePromptAction is given the saving flag and the
                                // back-navigation callback, so clearing the flag or leaving the
                                // screen is up to that call.
                                savePromptAction(
                                    promptId,
                                    promptsApi,
                                    token,
                                    promptNameState,
                                    promptContentState,
                                    context,
                                    onNavigateBack,
                                    isSavingState
                                )
                            }
                        }
                    }
                }
                // The button is enabled only when no save is running, there is an unsaved change,
                // the name is non-blank and the count is within the limit. For example, 500 of 500
                // words passes but 501 does not. Blank content is caught only by the click
                // handler.
                Button(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSavingState.value && hasChangesState.value && promptNameState.value.isNotBlank() && currentWordCount <= maxWords,
                    shape = RoundedCornerShape(IOSRadius.medium),
                    colors = ButtonDefaults.buttonColors(containerColor = IOSColors.blue)
                ) {
                    // The label receives the saving state, so it can recompose while a save is in
                    // progress.
                    SaveButtonLabel(isSavingState)
                }
                Spacer(modifier = Modifier.height(IOSSpacing.lg))
            }
        }
    }
}
