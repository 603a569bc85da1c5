/*
 * Renders the profile destination. An image picker hands each chosen image to an avatar upload
 * that runs in the given scope. When a user is loaded, the screen gets callbacks for nickname
 * edits, avatar picking, logout and refresh. The local upload flag and the shared profile-update
 * flag are merged into one busy value for the screen.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.network.AuthApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UserProfileContent(
    private val coroutineScope: CoroutineScope,
    private val authRepository: AuthRepository?,
    private val context: Context,
    private val navController: NavHostController,
    private val currentUser: MutableState<User?>,
    private val isUpdatingProfile: MutableState<Boolean>,
) {

    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val user = currentUser.value
        // Remembered locally, so it survives recomposition and starts false when the destination
        // enters composition.
        val isUploadingAvatar = remember { mutableStateOf(false) }
        val contract = ActivityResultContracts.GetContent()
        val imagePickerCallback = remember(coroutineScope, authRepository, context) {
            { uri: Uri? -> if (uri != null) {
                coroutineScope.launch {
                    uploadAvatarFromUri(authRepository, uri, context, isUploadingAvatar)
                }
            } }
        }
        // Registered before the user check, so the launcher exists on every composition whether or
        // not a user is loaded.
        val imagePicker = rememberLauncherForActivityResult(contract, imagePickerCallback)
        if (user != null) {
            val onNicknameChange: (String) -> Unit = remember(coroutineScope, authRepository, context) {
                { newNickname: String -> coroutineScope.launch {
                    updateNickname(authRepository, newNickname, isUpdatingProfile, context)
                } }
            }
            val onPickAvatar = remember(imagePicker) {
                { imagePicker.launch("image/*") }
            }
            // Clears the stored auth first, then pops this screen and shows a short toast.
            val onLogout = remember(authRepository, navController, context) {
                { authRepository?.clearAuth()
                    navController.popBackStack()
                    Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show() }
            }
            val onRefreshUser = remember(authRepository, coroutineScope) {
                { val token = authRepository?.getToken()
                    // Without a token no refresh runs; otherwise a new AuthApi is built on each
                    // call and the refresh runs in the given scope.
                    if (token != null) {
                    val authApi = AuthApi()
                    coroutineScope.launch {
                        refreshUserProfile(authApi, token, authRepository!!)
                    }
                } }
            }
            // The screen shows busy while either flag is set.
            UserProfileScreen(user, onNicknameChange, onPickAvatar, onLogout, onRefreshUser, isUpdatingProfile.value || isUploadingAvatar.value)
        }
    }
}
