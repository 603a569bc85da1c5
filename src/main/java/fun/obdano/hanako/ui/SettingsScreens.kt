/*
 * Builds the Compose screens for the settings area: the main menu, more settings, model and
 * provider lists, assistant list and editor, daily check-in and user profile. Each screen is a
 * LazyColumn of keyed items whose rows come from helper composables, while the data and save
 * actions arrive as parameters and callbacks from the caller. Local Compose state holds only UI
 * details such as dialog flags, a sync flag, text inputs and check-in counters.
 * isModelVisibleToUser is the one plain function; it filters the model list by the user's tier.
 */
package `fun`.obdano.hanako.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AssistantPreset
import `fun`.obdano.hanako.data.AutomationSettings
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.data.ScreenCaptureMethod
import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.network.PointsApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun SettingsMenuScreen(
    onNavigateMore: () -> Unit,
    onNavigateDebugLogs: () -> Unit,
    onNavigateUserProfile: () -> Unit,
    onNavigateCheckIn: () -> Unit,
    onNavigateAbout: () -> Unit,
    onNavigateMembership: () -> Unit,
    onNavigateModelSettings: () -> Unit,
    onNavigateAssistantSettings: () -> Unit,
    onSyncConfig: suspend () -> Result<AppSettings>,
    isLoggedIn: Boolean = false,
    userName: String = "",
    userAvatar: String? = null,
    membershipTierName: String = "免费用户",
    membershipExpireAt: String = "",
    currentModelName: String = "",
    assistantCount: Int = 0,
    todayPoints: Int = 0
) {
    // The scope and context are passed down to SystemGroup so the sync it launches can run and
    // show feedback; the scope is cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The sync flag is owned here and lent to SystemGroup with a setter, so it survives
    // recomposition of that item but is reset when the menu screen leaves composition.
    var isSyncing by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The profile card is added only for a logged-in user, so the list starts with the AI
        // header when logged out.
        if (isLoggedIn) {
            item(key = "profile_card") {
                ProfileCard(
                    onNavigateUserProfile = onNavigateUserProfile,
                    userAvatar = userAvatar,
                    userName = userName,
                    membershipTierName = membershipTierName,
                    membershipExpireAt = membershipExpireAt
                )
            }
        }

        item(key = "header_ai") { AiHeader() }
        item(key = "group_ai") {
            AiGroup(
                currentModelName = currentModelName,
                onNavigateModelSettings = onNavigateModelSettings,
                assistantCount = assistantCount,
                onNavigateAssistantSettings = onNavigateAssistantSettings
            )
        }

        item(key = "header_personal") { PersonalHeader() }
        item(key = "group_personal") {
            PersonalGroup(
                todayPoints = todayPoints,
                onNavigateCheckIn = onNavigateCheckIn,
                onNavigateMembership = onNavigateMembership,
                membershipTierName = membershipTierName,
                membershipExpireAt = membershipExpireAt
            )
        }

        item(key = "header_system") { SystemHeader() }
        item(key = "group_system") {
            SystemGroup(
                scope = scope,
                onSyncConfig = onSyncConfig,
                context = context,
                onNavigateMore = onNavigateMore,
                isSyncing = isSyncing,
                onSyncingChange = { isSyncing = it }
            )
        }

        item(key = "header_about") { AboutHeader() }
        item(key = "group_about") {
            AboutGroup(onNavigateAbout = onNavigateAbout)
        }
    }
}

@Composable
fun MoreSettingsScreen(
    automationSettings: AutomationSettings,
    selectedMethod: ScreenCaptureMethod,
    trustAllHttpsCertificates: Boolean,
    onToggleCompletionNotification: (Boolean) -> Unit,
    onUpdateTimeoutSeconds: (Int) -> Unit,
    onSelectMethod: (ScreenCaptureMethod) -> Unit,
    onToggleTrustAllHttpsCertificates: (Boolean) -> Unit
) {
    // Keyed on the stored timeout, so the text field resets to the saved value, such as "30",
    // whenever that value changes; between changes it keeps whatever the user typed. The
    // MutableState itself is handed to AutomationGroup so that group can read and write it.
    val timeoutInput = remember(automationSettings.autoModeTimeoutSeconds) {
        mutableStateOf(automationSettings.autoModeTimeoutSeconds.toString())
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item(key = "header_automation") { AutomationHeader() }
        item(key = "group_automation") {
            AutomationGroup(
                automationSettings = automationSettings,
                onToggleCompletionNotification = onToggleCompletionNotification,
                timeoutInput = timeoutInput,
                onUpdateTimeoutSeconds = onUpdateTimeoutSeconds
            )
        }

        item(key = "header_screen") { ScreenCaptureHeader() }
        item(key = "group_screen") {
            ScreenCaptureGroup(
                selectedMethod = selectedMethod,
                onSelectMethod = onSelectMethod
            )
        }

        item(key = "header_network") { NetworkHeader() }
        item(key = "group_network") {
            NetworkGroup(
                trustAllHttpsCertificates = trustAllHttpsCertificates,
                onToggleTrustAllHttpsCertificates = onToggleTrustAllHttpsCertificates
            )
        }

    }
}

/**
 * Returns true unless tierId names a JSON array of tier ids that does not include userTierId.
 * Examples: "[1,2]" with tier 2 is visible and with tier 3 is hidden; "[\"2\"]" matches tier 2
 * because a string primitive's content "2" parses to 2; "5" parses to a non-array primitive, so it
 * is visible.
 */
fun isModelVisibleToUser(tierId: String, userTierId: Int): Boolean {
    // A blank or "0" tier id means the model is open to every tier, and no parsing is needed.
    if (tierId.isBlank() || tierId == "0") return true
    return try {
        val json = Json.parseToJsonElement(tierId)
        // Valid JSON that is not an array, such as an object or a single number, also falls back
        // to visible.
        val array = json as? JsonArray ?: return true
        // Elements that are not primitives or whose content is not an integer are dropped, so
        // "[\"a\",3]" yields [3], and "[]" yields an empty list, which hides the model from every
        // tier.
        val allowedTierIds = array.mapNotNull {
            (it as? JsonPrimitive)?.content?.toIntOrNull()
        }
        allowedTierIds.contains(userTierId)
    } catch (e: Exception) {
        true
    }
}

@Composable
fun ModelSettingsScreen(
    settings: AppSettings,
    userTierId: Int,
    onSelectModel: (String, String) -> Unit
) {
    // Maps purpose codes to display labels and is shared by the current-model card and every row.
    val purposeLabels = mapOf(
        "CHAT" to "聊天",
        "TEXT" to "文本",
        "VISION" to "视觉",
        "OCR" to "OCR"
    )

    // Finds the model whose provider id and model name both match the stored text model selection.
    // It is null when nothing matches, and then the "current" section is not shown.
    val currentModel = settings.chatModels.firstOrNull {
        it.providerId == settings.textModelSelection.providerId &&
                it.model == settings.textModelSelection.model
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        if (currentModel != null) {
            // The provider may be null if no provider has the model's id; CurrentModelCard
            // receives it as nullable.
            val provider = settings.providers.firstOrNull { it.id == currentModel.providerId }
            item(key = "current_header") {
                CurrentModelHeader()
            }
            item(key = "current_card") {
                CurrentModelCard(
                    currentModel = currentModel,
                    provider = provider,
                    purposeLabels = purposeLabels
                )
            }
        }

        // Providers are listed in their stored order. Their ids form item keys, so two providers
        // with the same id would give duplicate LazyColumn keys. The tier filter is applied only
        // here, not to the current-model card above.
        settings.providers.forEach { provider ->
            val models = settings.chatModels.filter { 
                it.providerId == provider.id && isModelVisibleToUser(it.tierId, userTierId)
            }
            // A provider with no models visible to this user is left out entirely, header
            // included.
            if (models.isNotEmpty()) {
                item(key = "header_${provider.id}") {
                    ProviderHeader(provider = provider)
                }
                // Rows get the whole filtered list and an index rather than a single item, so
                // ModelRow can look at neighbouring entries; the rows have no keys and are tracked
                // by position.
                itemsIndexed(models) { index, _ ->
                    ModelRow(
                        models = models,
                        index = index,
                        settings = settings,
                        purposeLabels = purposeLabels,
                        onSelectModel = onSelectModel
                    )
                }
            }
        }

    }
}

@Composable
fun ProviderSettingsScreen(
    settings: AppSettings,
    onOpenProvider: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The list holds just two items, a header and one group that renders every provider.
        item(key = "header_provider") { ProviderSettingsHeader() }
        item(key = "group_provider") {
            ProviderGroup(settings = settings, onOpenProvider = onOpenProvider)
        }
    }
}

@Composable
fun ProviderDetailScreen(provider: ModelProviderConfig) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item(key = "header_detail") { ProviderDetailHeader() }
        item(key = "group_detail") {
            ProviderDetailGroup(provider = provider)
        }
    }
}

@Composable
fun AssistantSettingsScreen(
    assistants: List<AssistantPreset>,
    onAddAssistant: () -> Unit,
    onEditAssistant: (String) -> Unit,
    onDeleteAssistant: (String) -> Unit,
    onSelectAssistant: (String) -> Unit,
    selectedAssistantId: String?
) {
    val context = LocalContext.current
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deleteTargetId by remember { mutableStateOf<String?>(null) }

    // The dialog needs both the flag and a target id, so a flag set without a target shows
    // nothing.
    if (showDeleteDialog && deleteTargetId != null) {
        // An id that no longer matches any assistant gives an empty name in the message instead of
        // failing.
        val targetName = assistants.find { it.id == deleteTargetId }?.name.orEmpty()
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteAssistant(deleteTargetId!!)
                    showDeleteDialog = false
                }) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    DismissLabel()
                }
            },
            title = { DeleteDialogTitle() },
            text = { 
                Text("确定要删除 ${targetName} 吗？删除后不可恢复。")
            }
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The current assistant is looked up while the list is built, so a selected id that is
        // missing or null just hides the "current" section.
        val currentAssistant = assistants.find { it.id == selectedAssistantId }
        if (currentAssistant != null) {
            item(key = "current_header") {
                CurrentAssistantHeader()
            }
            item(key = "current_card") {
                CurrentAssistantCard(assistant = currentAssistant)
            }
        }

        // When the list is empty a placeholder item replaces the header and rows; the actions
        // section below is always added.
        if (assistants.isNotEmpty()) {
            item(key = "list_header") {
                AssistantListHeader(assistants = assistants)
            }
            itemsIndexed(assistants) { index, _ ->
                AssistantRow(
                    assistants = assistants,
                    index = index,
                    selectedAssistantId = selectedAssistantId,
                    onSelectAssistant = onSelectAssistant,
                    context = context
                )
            }
        } else {
            item(key = "empty") {
                EmptyAssistantsText()
            }
        }

        item(key = "actions_header") {
            AssistantActionsHeader()
        }
        item(key = "actions") {
            // AssistantActions opens the delete dialog through two separate setters, one for the
            // target id and one for the flag.
            AssistantActions(
                onAddAssistant = onAddAssistant,
                selectedAssistantId = selectedAssistantId,
                onEditAssistant = onEditAssistant,
                onSetDeleteTarget = { id -> deleteTargetId = id },
                onSetShowDeleteDialog = { show -> showDeleteDialog = show }
            )
        }
    }

}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AssistantEditScreen(
    assistant: AssistantPreset?,
    isNew: Boolean,
    onSave: (AssistantPreset) -> Unit,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // Both fields are seeded from the assistant, or empty for a new one, only on first
    // composition; a different assistant passed in later does not reset them.
    var name by remember { mutableStateOf(assistant?.name ?: "") }
    var prompt by remember { mutableStateOf(assistant?.prompt ?: "") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    AssistantEditTitle(isNew = isNew)
                },
                navigationIcon = {
                    AssistantEditBack(onNavigateBack = onNavigateBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                )
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 8.dp
            ) {
                // The footer receives the current field values and the original assistant, so
                // saving builds the result from what is being edited.
                AssistantEditFooter(
                    context = context,
                    assistant = assistant,
                    onSave = onSave,
                    name = name,
                    prompt = prompt
                )
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            item(key = "name") {
                AssistantNameField(
                    name = name,
                    onNameChange = { name = it }
                )
            }
            item(key = "prompt") {
                AssistantPromptField(
                    prompt = prompt,
                    onPromptChange = { prompt = it }
                )
            }
        }
    }
}

@Composable
fun CheckInScreen(
    token: String,
    currentPoints: Int = 0,
    onPointsUpdated: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single PointsApi instance is kept across recompositions and shared by the load effect and
    // both action items.
    val pointsApi = remember { PointsApi() }

    // rememberSaveable keeps these values across configuration changes, so a rotated screen does
    // not show empty counters before the reload finishes.
    val isLoading = rememberSaveable { mutableStateOf(false) }
    val checkedToday = rememberSaveable { mutableStateOf(false) }
    val consecutiveDays = rememberSaveable { mutableStateOf(0) }
    val monthCheckIns = rememberSaveable { mutableStateOf(0) }
    val lastEarnedPoints = rememberSaveable { mutableStateOf(0) }
    val cardKey = rememberSaveable { mutableStateOf("") }
    val isExchanging = rememberSaveable { mutableStateOf(false) }
    // The starting total comes from currentPoints only on first composition; after that it follows
    // server replies.
    val totalPoints = rememberSaveable { mutableStateOf(currentPoints) }

    // Restarts whenever the token changes: the check-in status is loaded first, then the points
    // total.
    LaunchedEffect(token) {
        isLoading.value = true
        try {
            // The status fields are updated only when the reply has code 0 and data; a non-zero
            // code leaves them unchanged and shows no message, and only a failed request shows the
            // toast.
            pointsApi.getCheckInStatus(token).onSuccess { response ->
                if (response.code == 0 && response.data != null) {
                    checkedToday.value = response.data.checkedToday
                    consecutiveDays.value = response.data.consecutiveDays
                    monthCheckIns.value = response.data.monthCheckIns
                }
            }.onFailure {
                Toast.makeText(context, "加载签到状态失败", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The loading flag covers only the status request and is cleared in finally, so it
            // also resets on exceptions and cancellation.
            isLoading.value = false
        }

        // The points request runs after the status request whatever its result, and failures here
        // are ignored; on success the caller is told the new total as well.
        pointsApi.getPointsInfo(token).onSuccess { response ->
            if (response.code == 0 && response.data != null) {
                totalPoints.value = response.data.points
                onPointsUpdated(response.data.points)
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // CheckInItemContent returns a function that is called at once with this item's scope, and
        // it receives the state holders themselves rather than their values.
        item { CheckInItemContent(totalPoints, consecutiveDays, monthCheckIns)(this) }

        item {
            CheckInStreakCard(consecutiveDays = consecutiveDays.value)
        }

        item {
            // Most of the check-in state is passed as holders so the check-in action can update
            // the earned points, total, streak and month count itself.
            with(CheckInScreenItem(checkedToday, isLoading, scope, pointsApi, token, lastEarnedPoints, totalPoints, consecutiveDays, monthCheckIns, onPointsUpdated, context)) { Content() }
        }

        item {
            Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                // The card-key exchange gets its own input and busy flag, and it shares the total
                // and callback with the check-in action.
                CheckInScreenContent(cardKey, context, isExchanging, scope, pointsApi, token, totalPoints, onPointsUpdated)
            }
        }

        item {
            CheckInRulesCard()
        }
    }
}

@Composable
fun UserProfileScreen(
    user: User,
    onUpdateNickname: (String) -> Unit,
    onSelectAvatar: () -> Unit,
    onLogout: () -> Unit,
    onRefreshUser: (() -> Unit)? = null,
    isLoading: Boolean = false
) {
    var showEditNickname by remember { mutableStateOf(false) }
    // The nickname input is seeded from the user once; ProfileGroup and the dialog edit the same
    // value through nicknameInput.
    var nicknameInput by remember { mutableStateOf(user.nickname ?: "") }
    val context = LocalContext.current

    // Runs one refresh each time the screen enters composition, and does nothing when no refresh
    // callback is given.
    LaunchedEffect(Unit) {
        onRefreshUser?.invoke()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item(key = "avatar") {
            AvatarCard(onSelectAvatar = onSelectAvatar, user = user)
        }
        item(key = "points") {
            PointsHeader()
        }
        item(key = "group_points") {
            PointsGroup(user = user)
        }
        item(key = "header_profile") { ProfileHeader() }
        item(key = "group_profile") {
            ProfileGroup(
                user = user,
                nicknameInput = nicknameInput,
                onNicknameChange = { nicknameInput = it },
                onShowEditNickname = { showEditNickname = true }
            )
        }

        item(key = "logout") {
            LogoutItem(onLogout = onLogout)
        }
    }

    // The dialog confirms with whatever nicknameInput holds, and the confirm button is disabled
    // while isLoading is true.
    if (showEditNickname) {
        AlertDialog(
            onDismissRequest = { showEditNickname = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onUpdateNickname(nicknameInput)
                        showEditNickname = false
                    },
                    enabled = !isLoading
                ) {
                    NicknameConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditNickname = false }) {
                    NicknameDismissLabel()
                }
            },
            title = { NicknameDialogTitle() },
            text = {
                OutlinedTextField(
                    value = nicknameInput,
                    onValueChange = { nicknameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { NicknameLabel() },
                    singleLine = true
                )
            }
        )
    }
}
