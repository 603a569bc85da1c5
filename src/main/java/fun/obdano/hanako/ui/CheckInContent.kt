/*
 * Shows the check-in destination only when the repository returns a token. It keeps a local points
 * count seeded from the current user, and each change updates that count and, when a user is
 * loaded, stores a copy of the user with the new points.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.model.User

internal class CheckInContent(
    private val authRepository: AuthRepository?,
    private val currentUser: MutableState<User?>,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val token = authRepository?.getToken()
        val user = currentUser.value
        // Seeded once at first composition, with 0 when no user is loaded; later changes to
        // currentUser do not reseed it.
        val points = remember { mutableStateOf(user?.points ?: 0) }
        if (token != null) {
            val pointsValue = points.value
            val onPointsChange = remember(authRepository) {
                { newPoints: Int -> points.value = newPoints
                    val user = currentUser.value
                    if (user != null) {
                        authRepository?.updateUser(user.copy(points = newPoints))
                    } }
            }
            CheckInScreen(token, pointsValue, onPointsChange)
        }
    }
}
