/*
 * Provides a Compose screen for creating a prompt or editing an existing one. On entry it fetches
 * the user's membership status and the tier list to pick a content limit. When a prompt id is
 * given, it then loads that prompt's name and content. Name, content, loading, saving and change
 * flags live in remembered State holders that are handed to the body composable, and a second
 * effect recomputes the change flag on every edit. A top-bar action opens a dialog that empties
 * the content.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import `fun`.obdano.hanako.data.model.MembershipFeatures
import `fun`.obdano.hanako.network.MembershipApi
import `fun`.obdano.hanako.network.PromptsApi

/**
 * Prompt Edit Screen
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PromptEditScreen(
    token: String,
    promptId: String?,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val promptsApi = remember { PromptsApi() }
    val membershipApi = remember { MembershipApi() }

    // Starts true only when editing an existing prompt, so a new prompt never shows the loading
    // state.
    val isLoadingState = remember { mutableStateOf(promptId != null) }
    var isLoading by isLoadingState
    // The State objects are kept alongside the delegated vars so the body composable can read and
    // write the same values.
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    val promptNameState = remember { mutableStateOf("") }
    var promptName by promptNameState
    val promptContentState = remember { mutableStateOf("") }
    var promptContent by promptContentState
    // Baseline for change detection; it is set from the loaded content and reset by the clear
    // dialog.
    var originalContent by remember { mutableStateOf("") }
    var showClearDialog by remember { mutableStateOf(false) }
    val hasChangesState = remember { mutableStateOf(false) }
    var hasChanges by hasChangesState

    // 使用会员等级 API 返回的词数限制
    var features by remember { mutableStateOf(MembershipFeatures()) }
    val maxWords = features.promptMaxWords
    // This counts characters, not words: "hi there" gives 8, which is compared with the tier's
    // promptMaxWords.
    val currentWordCount = promptContent.length // Character count

    // Load membership features and prompt data
    LaunchedEffect(promptId) {
        // 从会员等级 API 获取功能限制
        val tiersResult = membershipApi.getMembershipTiers(token)
        // If either call fails, getOrNull yields null, no tier matches, and features fall back to
        // the default MembershipFeatures.
        val statusResult = membershipApi.getMyStatus(token)
        val userMembership = statusResult.getOrNull()
        val allTiers = tiersResult.getOrNull()
        val currentTier = allTiers?.find { userMembership?.tierId == it.id }
        features = currentTier?.features ?: MembershipFeatures()

        // A new prompt stops here, after the limits are set.
        if (promptId == null) return@LaunchedEffect
        isLoading = true
        // The prompt is found by scanning the full list. If the request fails or the id is absent,
        // the fields stay empty and loading still ends.
        promptsApi.getPrompts(token).getOrNull()?.find { it.id == promptId }?.let {
            promptName = it.name
            promptContent = it.content
            originalContent = it.content
        }
        isLoading = false
    }

    // Detect changes
    LaunchedEffect(promptContent, promptName) {
        // For an existing prompt, only content edits count, and renaming alone does not flag a
        // change. A new prompt counts as changed once it has a name or any content.
        hasChanges = promptContent != originalContent || (promptId == null && promptName.isNotEmpty())
    }

    // The body is built by calling PromptEditScreenBody with the shared state, then applying the
    // returned function to the scaffold padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { PromptEditTitle(promptId = promptId) },
                navigationIcon = { PromptEditBack(onNavigateBack = onNavigateBack) },
                actions = {
                    PromptEditActions(
                        promptId = promptId,
                        onShowClearDialog = { showClearDialog = true },
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        PromptEditScreenBody(
            isLoadingState, context, currentWordCount, maxWords, scope, promptId, promptsApi, token, onNavigateBack,
            promptNameState, promptContentState, isSavingState, hasChangesState,
        )(paddingValues)
    }

    // Clear content dialog
    if (showClearDialog) {
        // Confirming empties both the content and its baseline, so clearing by itself leaves
        // hasChanges false for an existing prompt.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        promptContent = ""
                        originalContent = ""
                    },
                ) { ClearContentConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    CancelLabel()
                }
            },
            title = { ClearContentDialogTitle() },
            text = { ClearContentDialogText() },
        )
    }
}
