/*
 * Checks two stores held for the app. The first is the container's settings repository, whose
 * update normalises what it stores. The second is the AuthRepository singleton. The settings test
 * writes selections that point at missing providers and presets, then reads back the repaired
 * values. The auth test walks through sign-in, a user update and sign-out.
 */
package `fun`.obdano.hanako.data

import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.network.NetworkClientProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings kept through the app's repository (with normalize), and the sign-in state kept and cleared. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndAuthTest {
    private val app = ApplicationProvider.getApplicationContext<HanakoApplication>()

    @Test
    fun settingsRoundTripAndNormalize() = runBlocking {
        val repo = app.container.settingsRepository
        // the container read the base-URL setting at start
        assertEquals(repo.settings.first().backendBaseUrl, NetworkClientProvider.baseUrl)

        // "gone" names no provider in the list, so both activeModelProviderId and generalModel
        // point at nothing until normalisation repairs them.
        repo.update {
            it.copy(
                modelProviders = listOf(ModelProviderConfig("p1", "A"), ModelProviderConfig("p2", "B")),
                activeModelProviderId = "gone",
                assistantPresets = listOf(AssistantPreset("a1", "助手", "prompt")),
                generalModel = ModelSelection("gone", "x"),
                visionModel = ModelSelection("p1", "v1"),
                chatModels = listOf(ChatModelConfig("m", "TEXT", "p2", "m2")),
                trustAllHttpsCertificates = true,
            )
        }
        val s = repo.settings.first()
        // providers is derived from modelProviders and keeps their order.
        assertEquals(listOf("p1", "p2"), s.providers.map { it.id })
        // The dangling active id falls back to the first provider, p1.
        assertEquals("p1", s.activeModelProviderId)
        // With no assistant selected and one preset stored, the selection becomes that preset.
        assertEquals("a1", s.selectedAssistantId)
        // generalModel's provider is gone, so the text selection comes from the chat model of type
        // "TEXT", which is p2 with m2.
        assertEquals(ModelSelection("p2", "m2"), s.textModelSelection)
        // The vision selection names an existing provider and is kept as given.
        assertEquals(ModelSelection("p1", "v1"), s.visionModelSelection)
        assertTrue(s.trustAllHttpsCertificates)

        // deleting the selected assistant leaves no dangling selection
        repo.update { it.copy(assistantPresets = emptyList()) }
        assertNull(repo.settings.first().selectedAssistantId)
    }

    @Test
    fun authKeptAndCleared() {
        val auth = AuthRepository.getInstance(app)
        assertFalse(auth.isLoggedIn.value)
        auth.saveAuth(User(id = "u1", email = "a@b.c"), "tok")
        // updateUser replaces the stored user but keeps the token saved by saveAuth.
        auth.updateUser(User(id = "u1", email = "a@b.c", points = 5))
        assertTrue(auth.isLoggedIn.value)
        assertEquals("tok", auth.getToken())
        // getToken() and the token property return the same stored value.
        assertEquals("tok", auth.token)
        assertEquals(5, auth.currentUser.value?.points)
        // A second getInstance call sees the same signed-in user id.
        assertEquals("u1", AuthRepository.getInstance(app).currentUserId())

        // After clearAuth the login flag, the token and the user are all emptied together.
        auth.clearAuth()
        assertFalse(auth.isLoggedIn.value)
        assertNull(auth.getToken())
        assertNull(auth.currentUser.value)
    }
}
