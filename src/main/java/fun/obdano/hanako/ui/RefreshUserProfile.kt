/*
 * Fetches the profile for a token and saves it into the repository.
 */
package `fun`.obdano.hanako.ui

import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi

suspend fun refreshUserProfile(api: AuthApi, token: String, repository: AuthRepository) {
    val result = api.getUserProfile(token)
    result.onSuccess { resp ->
        if (resp.code == 0 && resp.data != null) {
            repository.updateUser(resp.data)
        }
    }
}
