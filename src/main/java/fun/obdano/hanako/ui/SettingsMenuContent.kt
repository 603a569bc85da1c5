/*
 * Builds the settings menu by holding user and membership details in local state and passing them,
 * with navigation callbacks, to SettingsMenuScreen. Membership status reloads each time the screen
 * reaches RESUMED. A fuller refresh of name, avatar and membership runs on first composition and
 * whenever the login flag changes. The current model name is looked up from settings on each
 * recomposition.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository

@Composable
internal fun SettingsMenuContent(
    authRepository: AuthRepository,
    isLoggedIn: State<Boolean>,
    navController: NavHostController,
    viewModel: MainViewModel,
    settings: State<AppSettings>
) {
    val settingsUserName = remember { mutableStateOf("") }
    val settingsUserAvatar = remember { mutableStateOf("") }
    // Placeholder tier label, shown until a load writes a value.
    val settingsMembershipTier = remember { mutableStateOf("免费用户") }
    val settingsMembershipExpire = remember { mutableStateOf("") }
    val settingsTodayPoints = remember { mutableIntStateOf(0) }

    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // The effect re-enters composition, and so runs again, each time the screen is resumed
    if (lifecycleState == Lifecycle.State.RESUMED) {
        // When the lifecycle leaves RESUMED, this effect leaves composition and its coroutine is
        // cancelled, so a slow load can be cut off mid-way.
        LaunchedEffect(Unit) {
            loadMembershipStatus(authRepository, settingsMembershipTier, settingsMembershipExpire)
        }
    }
    // Keyed on the login value, so it runs once at start and restarts whenever login flips; a flip
    // cancels any refresh still running.
    LaunchedEffect(isLoggedIn.value) {
        refreshSettings(authRepository, isLoggedIn, settingsMembershipTier, settingsMembershipExpire, settingsUserName, settingsUserAvatar)
    }

    // Both provider and model must match, e.g. selection (p1, m2) skips a config (p2, m2); with no
    // match the name shown is empty.
    val config = settings.value.chatModels.find { it.providerId == settings.value.textModelSelection.providerId && it.model == settings.value.textModelSelection.model }
    val currentModelName = config?.model ?: ""

    SettingsMenuScreen(
        onNavigateMore = { navController.navigate("settings_more") },
        onNavigateDebugLogs = { navController.navigate("settings_debug_logs") },
        onNavigateUserProfile = { navController.navigate("settings_user_profile") },
        onNavigateCheckIn = { navController.navigate("settings_check_in") },
        onNavigateAbout = { navController.navigate("settings_about") },
        onNavigateMembership = { navController.navigate("membership") },
        onNavigateModelSettings = { navController.navigate("settings_model") },
        onNavigateAssistantSettings = { navController.navigate("settings_assistant") },
        onSyncConfig = viewModel::syncConfigFromRemote,
        isLoggedIn = isLoggedIn.value,
        userName = settingsUserName.value,
        userAvatar = settingsUserAvatar.value,
        membershipTierName = settingsMembershipTier.value,
        membershipExpireAt = settingsMembershipExpire.value,
        currentModelName = currentModelName,
        assistantCount = settings.value.assistants.size
    )
}
