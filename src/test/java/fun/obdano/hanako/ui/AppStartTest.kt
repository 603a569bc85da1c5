/*
 * Launches MainActivity with the Backend stub's URL installed and checks the home tabs.
 * firstScreen waits for idle, prints every text in the unmerged semantics tree and draws the decor
 * view into a PNG. This uses native graphics mode so the bitmap has real pixels. tabsSwitch moves
 * between the 设置, 课表 and 首页 tabs and checks which content each one shows.
 */
package `fun`.obdano.hanako.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import `fun`.obdano.hanako.MainActivity
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity with the backend replacement running; the README's start command runs [firstScreen]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun backend() {
        NetworkClientProvider.baseUrl = Backend.start()
    }

    /**
     * Collects text depth-first, the node's own text first and then its children's, so the
     * printout follows tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test
    fun firstScreen() {
        rule.waitForIdle()
        println("First screen shows: " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        val view = rule.activity.window.decorView.rootView
        // A bitmap the size of the root view, into which the view is drawn directly.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The shot.file system property sets the output path, with target/start.png as the
        // default.
        val file = File(System.getProperty("shot.file", "target/start.png")).absoluteFile
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        rule.onNodeWithText("截屏问答").assertExists()
    }

    @Test
    fun tabsSwitch() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("同步配置").assertExists()
        rule.onNodeWithText("截屏问答").assertDoesNotExist()
        // The 课表 tab must report itself selected once clicked.
        rule.onNodeWithText("课表").performClick().assertIsSelected()
        rule.onNodeWithText("同步配置").assertDoesNotExist()
        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithText("截屏问答").assertExists()
    }
}
