/*
 * Fills the settings screen's Compose state when logged in and a token exists: it fetches
 * membership status, then copies the current user's name and avatar.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.MembershipApi

/**
 * 刷新设置页面数据
 * 登录时自动拉取会员状态和用户信息
 */
internal suspend fun refreshSettings(
    authRepository: AuthRepository?,
    isLoggedIn: State<Boolean>,
    settingsMembershipTier: MutableState<String>,
    settingsMembershipExpire: MutableState<String>,
    settingsUserName: MutableState<String>,
    settingsUserAvatar: MutableState<String>
) {
    // Logged-out calls change no state.
    if (!isLoggedIn.value) return

    // 刷新会员状态
    val token = authRepository?.getToken() ?: return
    // A failed status result leaves both membership fields unchanged, but the user fields still
    // refresh.
    val membershipStatus = MembershipApi().getMyStatus(token)
    if (membershipStatus.isSuccess) {
        val status = membershipStatus.getOrNull()!!
        // A blank tier name shows as a free user, and a null expiry shows as empty.
        settingsMembershipTier.value = status.tierName.ifBlank { "免费用户" }
        settingsMembershipExpire.value = status.expireAt ?: ""
    }

    // 刷新用户信息，读取失败时回退为空字符串
    settingsUserName.value = try {
        val user = authRepository.currentUser?.value
        user?.nickname ?: user?.email?.substringBefore("@") ?: ""
    } catch (_: Exception) {
        ""
    }
    settingsUserAvatar.value = try {
        authRepository.currentUser?.value?.avatar ?: ""
    } catch (_: Exception) {
        ""
    }
}
