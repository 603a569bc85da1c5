/*
 * Shows the model settings screen together with the user's membership tier. The tier is fetched
 * once in the background and starts at 0. Choosing a model writes the same selection to both the
 * text and the vision purpose through the view model.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry

import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.ModelPurpose
import `fun`.obdano.hanako.data.ModelSelection
import `fun`.obdano.hanako.network.MembershipApi

class ModelSettingsRoute(
  private val authRepository: AuthRepository?,
  private val viewModel: MainViewModel,
  private val settings: State<AppSettings>,
) {
  @Composable
  fun Content(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // 获取用户等级
    val userTierId = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // 加载用户等级
    LaunchedEffect(Unit) {
      val token = authRepository?.token
      // With no token, the fetch is skipped and the tier stays 0. A failed call also leaves it at
      // 0, because only onSuccess writes to it.
      if (token != null) {
        val api = MembershipApi()
        api.getMyStatus(token).onSuccess { status ->
          userTierId.intValue = status.tierId
        }
      }
    }

    // Reading userTierId.intValue here recomposes the screen when the fetch finishes, for example
    // from 0 to the returned tierId.
    ModelSettingsScreen(
      settings = settings.value,
      userTierId = userTierId.intValue,
      onSelectModel =
        remember(viewModel) {
          { providerId, modelName ->
            // 同时设置文本和视觉模型为相同选择，保持同步
            val selection = ModelSelection(providerId, modelName)
            // Two separate view model updates, applied in order: TEXT first, then VISION.
            viewModel.updateModelSelection(ModelPurpose.TEXT, selection)
            viewModel.updateModelSelection(ModelPurpose.VISION, selection)
          }
        },
    )
  }
}
