/*
 * Process-wide login state. The token and the user JSON are written to private SharedPreferences
 * and mirrored in two StateFlows, which each mutator updates right after queuing the write.
 * Instances come only from getInstance.
 */
package `fun`.obdano.hanako.data

import android.content.Context
import `fun`.obdano.hanako.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * 登录状态：token 与用户信息保存在 SharedPreferences（auth），进程内以 StateFlow 发布。
 */
class AuthRepository private constructor(private val appContext: Context) {
    private val prefs = appContext.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read once at construction. An unreadable stored user becomes null instead of throwing.
     */
    private val _currentUser = MutableStateFlow(
        prefs.getString(KEY_USER, null)?.let { runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull() }
    )
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(getToken() != null)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * A blank stored token counts as none, so saveAuth with a blank token leaves isLoggedIn false.
     */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    // 与 getToken() 同义；JVM 名不同以免签名冲突
    @get:JvmName("tokenValue")
    val token: String? get() = getToken()

    fun currentUserId(): String? = _currentUser.value?.id

    /**
     * apply() writes in the background, while the flows change at once.
     */
    fun saveAuth(user: User, token: String) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, json.encodeToString(User.serializer(), user)).apply()
        _currentUser.value = user
        _isLoggedIn.value = token.isNotBlank()
    }

    /**
     * Changes only the user, and the token and isLoggedIn stay as they were.
     */
    fun updateUser(user: User) {
        prefs.edit().putString(KEY_USER, json.encodeToString(User.serializer(), user)).apply()
        _currentUser.value = user
    }

    fun clearAuth() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
        _currentUser.value = null
        _isLoggedIn.value = false
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"

        @Volatile
        private var instance: AuthRepository? = null

        /**
         * Returns the cached instance only if it was built with the same application context, and
         * otherwise a new one replaces it. Locking on the companion stops two callers from
         * creating separate instances.
         */
        fun getInstance(context: Context): AuthRepository = synchronized(this) {
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: AuthRepository(context.applicationContext).also { instance = it }
        }
    }
}
