/*
 * Turns the outcome of a login or register call into dialog state: the spinner flag is cleared
 * first, then a good reply saves the account and reports the email, and anything else shows a
 * message.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.model.AuthResponse

// ============================================================
// 登录结果处理
// ============================================================

internal fun handleLoginResult(
    result: Result<AuthResponse>,
    isLoading: MutableState<Boolean>,
    authRepository: AuthRepository?,
    onLoginSuccess: (String) -> Unit,
    errorMessage: MutableState<String>
) {
    isLoading.value = false
    result.fold(
        onSuccess = { response ->
            if (response.code == 0 && response.data != null) {
                authRepository?.saveAuth(response.data.user, response.data.token)
                onLoginSuccess(response.data.user.email)
            } else {
                errorMessage.value = response.message
            }
        },
        onFailure = { error ->
            errorMessage.value = "网络错误: ${error.message}"
        }
    )
}
