/*
 * Stores one ChatState as a single JSON string in its own preferences DataStore, read as a Flow
 * and changed by a read-modify-write transform.
 */
package `fun`.obdano.hanako.chat

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** One DataStore file for the chat state, separate from the timetable's. */
internal val Context.chatDataStore by preferencesDataStore(name = "chat_data")

class ChatStore(private val context: Context) {
    // Decoding skips keys that ChatState does not declare, and encoding writes every field even
    // when it holds its default value.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Missing, blank or undecodable stored state falls back to a default ChatState.
    val chatState: Flow<ChatState> = context.chatDataStore.data.map { prefs ->
        val raw = prefs[CHAT_STATE_KEY]
        if (raw.isNullOrBlank()) ChatState() else runCatching {
            json.decodeFromString(ChatState.serializer(), raw)
        }.getOrDefault(ChatState())
    }

    // The transform runs inside DataStore's edit, which is transactional, so it sees the latest
    // stored value. Stored data that cannot be decoded is replaced by the transform of a default
    // ChatState.
    suspend fun update(transform: (ChatState) -> ChatState) {
        context.chatDataStore.edit { prefs ->
            val current = prefs[CHAT_STATE_KEY]
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    runCatching { json.decodeFromString(ChatState.serializer(), it) }.getOrDefault(ChatState())
                }
                ?: ChatState()
            prefs[CHAT_STATE_KEY] = json.encodeToString(ChatState.serializer(), transform(current))
        }
    }

    companion object {
        /**
         * This one key holds the whole serialized state, so renaming it leaves earlier saved data
         * unread.
         */
        private val CHAT_STATE_KEY = stringPreferencesKey("chat_state")
    }
}
