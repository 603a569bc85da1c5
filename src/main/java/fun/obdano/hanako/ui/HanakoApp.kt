package `fun`.obdano.hanako.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings as SettingsIcon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

/** Titles of the routes whose screens draw no top bar of their own; the scaffold draws one with a back arrow. */
private val routeTitles = mapOf(
    "settings_model" to "模型", "settings_assistant" to "助手", "settings_more" to "更多设置",
    "settings_debug_logs" to "调试日志", "settings_user_profile" to "个人资料", "settings_check_in" to "每日签到",
    "settings_about" to "关于", "hanako_history" to "答题记录", "hanako_history_detail/{historyId}" to "记录详情",
    "settings_provider" to "服务商", "settings_provider_detail/{providerId}" to "服务商详情",
)

/** The app's root: shared state holders, a Scaffold and the navigation graph inside it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HanakoApp(viewModel: MainViewModel = viewModel()) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val title = routeTitles[currentRoute]
    val settings = viewModel.settings.collectAsState()
    val overlayEnabled = viewModel.overlayEnabled.collectAsState()
    val timetableStore = remember { TimetableStore(context) }
    // Stores the default data once (stable ids) and writes back the computed week.
    LaunchedEffect(timetableStore) { timetableStore.autoUpdateCurrentWeekIfNeeded() }
    val timetableData = timetableStore.timetableData.collectAsState(TimetableData())
    val authRepository = remember { AuthRepository.getInstance(context) }
    val currentUser = remember { mutableStateOf<User?>(null) }
    LaunchedEffect(authRepository) { authRepository.currentUser.collect { currentUser.value = it } }
    val isLoggedIn = remember { derivedStateOf { currentUser.value != null } }
    val hasOverlayPermission = remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasOverlayPermission.value = Settings.canDrawOverlays(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val content = HanakoAppPaddedContent(
        currentRoute = currentRoute,
        hasOwnTopBar = currentRoute != "home_shell" && title == null,
        navController = navController,
        settings = settings,
        overlayEnabled = overlayEnabled,
        context = context,
        viewModel = viewModel,
        timetableData = timetableData,
        timetableStore = timetableStore,
        authRepository = authRepository,
        isLoggedIn = isLoggedIn,
        hasBg = !timetableData.value.appearance.backgroundImageUri.isNullOrEmpty(),
        scope = rememberCoroutineScope(),
        currentScreen = rememberSaveable { mutableStateOf(Screen.HOME) },
        hasOverlayPermission = hasOverlayPermission,
        selectedCourse = remember { mutableStateOf<Course?>(null) },
        currentUser = currentUser,
        isUpdatingProfile = remember { mutableStateOf(false) },
    )
    Scaffold(
        topBar = {
            if (title != null) TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { innerPadding -> content(innerPadding) }
}

/** The home page's shell: the selected page above a bottom bar of three tabs. */
@Composable
fun MainShellScreen(
    currentScreen: Screen,
    onScreenChange: (Screen) -> Unit,
    home: HomeTab,
    timetable: TimetableTab,
    settings: SettingsTab,
    hasBg: Boolean,
) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (currentScreen) {
                Screen.HOME -> home()
                Screen.TIMETABLE -> timetable()
                Screen.SETTINGS -> settings()
            }
        }
        NavigationBar(containerColor = if (hasBg) Color.Transparent else MaterialTheme.colorScheme.surfaceContainer) {
            listOf(Triple(Screen.HOME, "首页", Icons.Default.Home), Triple(Screen.TIMETABLE, "课表", Icons.Default.CalendarMonth),
                Triple(Screen.SETTINGS, "设置", Icons.Default.SettingsIcon)).forEach { (screen, label, icon) ->
                NavigationBarItem(
                    selected = currentScreen == screen,
                    onClick = { onScreenChange(screen) },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/** Home tab: the capture hero and the entries to chat, history, prompts, providers and logs. */
class HomeTab(
    private val context: Context,
    private val settings: State<AppSettings>,
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val overlayEnabled: State<Boolean>,
    private val hasOverlayPermission: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                with(HomeScreenItem(overlayEnabled.value, hasOverlayPermission.value, settings.value, viewModel::setProcessingRoute, {
                    context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, viewModel::setOverlayEnabled, context)) { invoke() }
            }
            listOf("AI 对话" to "chat", "答题记录" to "hanako_history", "自定义提示词" to "prompts",
                "模型服务商" to "settings_provider", "调试日志" to "settings_debug_logs").forEach { (label, route) ->
                item(key = route) {
                    Text(label, Modifier.fillMaxWidth().clickable { navController.navigate(route) }.padding(vertical = 14.dp),
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/** Timetable tab. */
class TimetableTab(
    private val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val context: Context,
    private val authRepository: AuthRepository?,
    private val timetableData: State<TimetableData>,
    private val selectedCourse: MutableState<Course?>,
) {
    @Composable
    operator fun invoke() =
        HanakoTimetableContent(timetableData, timetableStore, navController, context, authRepository!!, selectedCourse)
}

/** Settings tab. */
class SettingsTab(
    private val authRepository: AuthRepository?,
    private val isLoggedIn: State<Boolean>,
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    private val settings: State<AppSettings>,
) {
    @Composable
    operator fun invoke() = SettingsMenuContent(authRepository!!, isLoggedIn, navController, viewModel, settings)
}

@Composable
fun AnimatedContentScope.HomeShellScreen(
    hasBg: Boolean,
    currentScreen: MutableState<Screen>,
    context: Context,
    settings: State<AppSettings>,
    viewModel: MainViewModel,
    navController: NavHostController,
    overlayEnabled: State<Boolean>,
    hasOverlayPermission: MutableState<Boolean>,
    timetableStore: TimetableStore,
    authRepository: AuthRepository,
    timetableData: State<TimetableData>,
    selectedCourse: MutableState<Course?>,
    isLoggedIn: State<Boolean>,
) = with(
    MainShellRoute(context, timetableStore, isLoggedIn, settings, timetableData, overlayEnabled, hasBg, authRepository,
        navController, viewModel, hasOverlayPermission, selectedCourse, currentScreen)
) { invoke(currentNavEntry()) }
