/*
 * Adapts each settings, history, membership and prompt destination to the NavHost content lambda.
 * Every wrapper builds its route or destination object from the dependencies it is given and
 * renders it at once with the current back-stack entry, which currentNavEntry reads back from
 * LocalViewModelStoreOwner. The targets have different entry points: Content, an invoke with every
 * argument written out, a call inside with, or a plain composable. Each wrapper matches the shape
 * its target expects. No wrapper remembers its object, so a fresh one is built on every
 * recomposition and keeps no state of its own across it.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.model.User
import kotlinx.coroutines.CoroutineScope

// NavHost entries of the settings area: each joins its route to the existing route or destination class.

/** The back-stack entry of the destination being composed (navigation provides it as the view-model store owner). */
@Composable
internal fun currentNavEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
fun AnimatedContentScope.SettingsModelScreen(authRepository: AuthRepository, viewModel: MainViewModel, settings: State<AppSettings>) =
    ModelSettingsRoute(authRepository, viewModel, settings).Content(this, currentNavEntry())

/**
 * Calls invoke with every parameter written out, including the current composer and a 0. They must
 * stay in the order scope, entry, composer, 0.
 */
@Composable
fun AnimatedContentScope.SettingsAssistantScreen(navController: NavHostController, viewModel: MainViewModel, settings: State<AppSettings>) =
    AssistantSettingsDestination(navController, viewModel, settings).invoke(this, currentNavEntry(), currentComposer, 0)

/**
 * Inside with, the destination becomes a receiver while the outer AnimatedContentScope also stays
 * in scope, so Content is passed only the entry.
 */
@Composable
fun AnimatedContentScope.SettingsAssistantDetailScreen(viewModel: MainViewModel, navController: NavHostController, settings: State<AppSettings>) =
    with(AssistantEditDestination(viewModel, navController, settings)) { Content(currentNavEntry()) }

@Composable
fun AnimatedContentScope.SettingsMoreScreen(viewModel: MainViewModel, settings: State<AppSettings>) =
    with(MoreSettingsDestination(viewModel, settings)) { Content(currentNavEntry()) }

@Composable
fun AnimatedContentScope.SettingsDebugLogsScreen(viewModel: MainViewModel) =
    debugLogDestination(viewModel)(this, currentNavEntry())

/**
 * The MutableState holders for the user and the update flag are passed as they are, not unwrapped,
 * so writes made through them reach the caller's state directly.
 */
@Composable
fun AnimatedContentScope.SettingsUserProfileScreen(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    context: Context,
    navController: NavHostController,
    currentUser: MutableState<User?>,
    isUpdatingProfile: MutableState<Boolean>,
) = with(UserProfileContent(scope, authRepository, context, navController, currentUser, isUpdatingProfile)) { invoke(currentNavEntry()) }

@Composable
fun AnimatedContentScope.SettingsCheckInScreen(authRepository: AuthRepository, currentUser: MutableState<User?>) =
    with(CheckInContent(authRepository, currentUser)) { invoke(currentNavEntry()) }

@Composable
fun AnimatedContentScope.SettingsAboutScreen(navController: NavHostController) =
    with(AboutContent(navController)) { invoke(currentNavEntry()) }

@Composable
fun AnimatedContentScope.MembershipScreen(authRepository: AuthRepository, navController: NavHostController) =
    with(MembershipRoute(authRepository, navController)) { invoke(currentNavEntry()) }

@Composable
fun AnimatedContentScope.PointsExchangeScreen(authRepository: AuthRepository, navController: NavHostController) =
    with(PointsExchangeRoute(authRepository, navController)) { invoke(currentNavEntry()) }

@Composable
fun AnimatedContentScope.PromptsScreen(authRepository: AuthRepository, navController: NavHostController) =
    with(PromptsRoute(authRepository, navController)) { invoke(currentNavEntry()) }

@Composable
fun AnimatedContentScope.PromptEditScreen(authRepository: AuthRepository, navController: NavHostController) =
    with(PromptEditRoute(authRepository, navController)) { invoke(currentNavEntry()) }

/**
 * Needs no AnimatedContentScope receiver and reads no back-stack entry itself, so unlike the
 * wrappers above it does not depend on the cast in currentNavEntry.
 */
@Composable
fun HanakoHistoryScreen(viewModel: MainViewModel, navController: NavHostController, settings: State<AppSettings>) =
    HistoryRouteContent(viewModel, navController, settings)

/**
 * Unlike HanakoHistoryScreen it reads the entry, so it must run inside a NavHost destination whose
 * owner is a NavBackStackEntry. Anywhere else the cast in currentNavEntry throws
 * ClassCastException.
 */
@Composable
fun HanakoHistoryDetailScreen(settings: State<AppSettings>) = HistoryDetailRouteContent(currentNavEntry(), settings)

@Composable
fun SettingsProviderScreen(navController: NavHostController, settings: State<AppSettings>) =
    ProviderRouteContent(navController, settings)

@Composable
fun AnimatedContentScope.SettingsProviderDetailScreen(navController: NavHostController, settings: State<AppSettings>) =
    with(ProviderDetailDestination(navController, settings)) { Content(currentNavEntry()) }
