/*
 * Fills the two membership settings states from the membership API, for logged-in users only.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.MembershipApi

/** Fetch membership status if user is logged in */
internal suspend fun loadMembershipStatus(
    authRepository: AuthRepository?,
    settingsMembershipTier: MutableState<String>,
    settingsMembershipExpire: MutableState<String>
) {
    // With no repository or no token, it returns early and leaves both states untouched.
    val token = authRepository?.getToken() ?: return
    val membershipApi = MembershipApi()
    // On failure, both states keep their previous values. A blank tier becomes 免费用户, and a null
    // expiry becomes an empty string.
    membershipApi.getMyStatus(token).onSuccess { status ->
        settingsMembershipTier.value = status.tierName.ifBlank { "免费用户" }
        settingsMembershipExpire.value = status.expireAt ?: ""
    }
}
