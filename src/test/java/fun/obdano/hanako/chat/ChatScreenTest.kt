/*
 * Drives the composed chat screen in a Robolectric activity against the in-process Backend.
 * showChat registers a fresh account and signs it in, copies the fetched app config into settings,
 * and creates the view model on this test's Application. It then empties the stored chat state and
 * waits for the header that names the model with the [自动] mark. The tests check both what the
 * screen shows and Backend.lastChatModel, the model named by the most recent chat request.
 */
package `fun`.obdano.hanako.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.ConfigApi
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.ui.ChatScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The "chat" route as the NavHost shows it: pick the model, send, see the stand-in's reply, open the memory panel; auto mode. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun showChat() {
        val app = rule.activity.application as HanakoApplication
        NetworkClientProvider.baseUrl = Backend.start()
        runBlocking {
            // This class never calls Backend.reset, so nanoTime keeps each registered address
            // distinct across tests in the same process.
            val email = "screen${System.nanoTime()}@school.cn"
            AuthApi().sendVerificationCode(email).getOrThrow()
            // sentCode returns the code Backend recorded for the address. The !! fails the test at
            // once if no code was sent.
            val auth = AuthApi().register(email, "secret1", "小张", Backend.sentCode(email)!!).getOrThrow().data!!
            AuthRepository.getInstance(app).saveAuth(auth.user, auth.token)
            val remote = ConfigApi().fetchAppConfig().getOrThrow()
            // Replacing the settings with the fetched config gives the screen its providers and
            // the echo models it lists.
            app.container.settingsRepository.update { remote }
        }
        // AndroidViewModelFactory keeps the first Application it is given for the whole JVM, so after another test's
        // activity the default factory would build the view model on that test's app: make it here on this one.
        val vm = ViewModelProvider(rule.activity, ViewModelProvider.AndroidViewModelFactory(app))[ChatViewModel::class.java]
        // DataStore files outlive a test in this process: start from an empty chat state.
        runBlocking { vm.repository.update { ChatState() } }
        // The view model is already in the activity's ViewModelStore, so a ChatScreen that asks
        // that store for ChatViewModel gets the instance made above.
        rule.setContent { ChatScreen() }
        // assertExists throws until the header is composed, so runCatching turns it into a
        // condition that waitUntil polls for up to 10 seconds.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Hanako / echo-chat [自动]").assertExists() }.isSuccess }
    }

    @Test
    fun pickModelSendAndOpenMemoryPanel() {
        showChat()
        // before any pick, a message goes to the model the header names
        rule.onNode(hasSetTextAction()).performTextInput("早上好")
        rule.onNodeWithContentDescription("发送").performClick()
        // No reply is queued, so the text is echoed back. Two matching nodes, the user's bubble
        // and the reply, show that the round trip finished.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("早上好").fetchSemanticsNodes().size >= 2 }
        assertEquals("echo-chat", Backend.lastChatModel)
        // Clicking the header opens the model picker, which must list echo-pro as well as the
        // current model.
        rule.onNodeWithText("Hanako / echo-chat [自动]").performClick()
        rule.onNodeWithText("echo-pro").assertExists()
        rule.onNodeWithText("echo-chat").performClick()

        // The queued text answers the next chat request in place of the echo.
        Backend.queueReply("你好呀，小张")
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        rule.onNodeWithContentDescription("发送").performClick()
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("你好呀，小张").assertExists() }.isSuccess }
        // Auto mode without an image keeps the picked model.
        assertEquals("echo-chat", Backend.lastChatModel)

        // The two buttons only exist inside the memory panel, so finding them shows that the panel
        // opened.
        rule.onNodeWithContentDescription("记忆图谱").performClick()
        rule.onNodeWithText("手动添加记忆").assertExists()
        rule.onNodeWithText("整理记忆").assertExists()
    }

    @Test
    fun autoModeSendsAnImageToTheVisionModel() {
        showChat()
        val image = File(rule.activity.cacheDir, "photo.png")
        // An 8×8 PNG is written into the cache so the picker result below points at a real,
        // decodable file.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription("添加图片").performClick()
        // Robolectric records the activity started for a result. Its intent is answered with
        // RESULT_OK and a file Uri, as a gallery picker would answer.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The ✓ mark shows that the picked image is attached before the message is sent.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("✓").assertExists() }.isSuccess }
        rule.onNode(hasSetTextAction()).performTextInput("这是什么")
        rule.onNodeWithContentDescription("发送").performClick()
        // The header switching to echo-vision shows that auto mode chose the vision model because
        // an image was attached.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("Hanako / echo-vision [自动]").assertExists() }.isSuccess }
        // The stand-in's echo notes the image it got.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("[收到 1 张图片]", substring = true).assertExists() }.isSuccess }
        // The backend also received the request under echo-vision, not only the header.
        assertEquals("echo-vision", Backend.lastChatModel)
    }
}
