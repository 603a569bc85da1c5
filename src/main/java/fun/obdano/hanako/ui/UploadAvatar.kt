/*
 * Uploads the picked image as the avatar: it sets a busy flag, sends the Uri with the stored
 * token, saves the returned user and shows the result in a toast, then clears the flag.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi

suspend fun uploadAvatarFromUri(
    authRepository: AuthRepository?,
    selectedUri: Uri,
    context: Context,
    isUploadingAvatar: MutableState<Boolean>
) {
    isUploadingAvatar.value = true
    // With no repository or no token, the flag is reset first, so the upload indicator clears.
    val token = authRepository?.getToken() ?: run {
        isUploadingAvatar.value = false
        return
    }
    val api = AuthApi()
    val result = api.uploadAvatar(token, selectedUri, context)
    result.onSuccess { resp ->
        if (resp.code == 0 && resp.data != null) {
            authRepository.updateUser(resp.data)
            Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
        } else {
            // A non-zero code or null data shows the server's own message.
            Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
        }
    }.onFailure { e ->
        Toast.makeText(context, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    isUploadingAvatar.value = false
}
