/*
 * Renames the signed-in user: it sets a busy flag, sends the new nickname with the stored token,
 * saves the returned user and shows the outcome in a toast, then clears the flag.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi

suspend fun updateNickname(
    authRepository: AuthRepository?,
    newNickname: String,
    isUpdatingProfile: MutableState<Boolean>,
    context: Context
) {
    isUpdatingProfile.value = true
    // With no repository or no token, the flag is reset before returning, so the UI does not stay
    // busy.
    val token = authRepository?.getToken() ?: run {
        isUpdatingProfile.value = false
        return
    }
    val api = AuthApi()
    val result = api.updateUserProfile(token, newNickname, null)
    result.onSuccess { resp ->
        if (resp.code == 0 && resp.data != null) {
            authRepository.updateUser(resp.data)
            Toast.makeText(context, "昵称已更新", Toast.LENGTH_SHORT).show()
        } else {
            // A non-zero code or null data shows the server's message.
            Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
        }
    }.onFailure { e ->
        Toast.makeText(context, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    isUpdatingProfile.value = false
}
