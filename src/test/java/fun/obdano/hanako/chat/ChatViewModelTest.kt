/*
 * Drives ChatViewModel directly, as the screen would, against the in-process Backend while the
 * test pumps the main looper by hand. setUp runs in a fixed order: it resets Backend, registers
 * and signs in, copies the fetched config into settings, and builds the view model. It then
 * empties the stored chat state, keeps chatState and appSettings collected, and selects the first
 * provider. View-model work only moves forward inside waitUntil, which idles the Robolectric main
 * looper between polls. Replies and tool calls queued on Backend answer the model requests one by
 * one, in queue order.
 */
package `fun`.obdano.hanako.chat

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.ConfigApi
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat view model as the screen drives it, against the backend replacement and its model stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<HanakoApplication>()
    /**
     * This is set in setUp, so each test gets a new view model on the shared Application.
     */
    private lateinit var vm: ChatViewModel

    @Before
    fun setUp() = runBlocking {
        Backend.reset()
        NetworkClientProvider.baseUrl = Backend.start()
        val email = "chat@school.cn"
        AuthApi().sendVerificationCode(email).getOrThrow()
        val auth = AuthApi().register(email, "secret1", "小王", Backend.sentCode(email)!!).getOrThrow().data!!
        AuthRepository.getInstance(app).saveAuth(auth.user, auth.token)
        val remote = ConfigApi().fetchAppConfig().getOrThrow()
        app.container.settingsRepository.update { remote }
        // The view model is built directly with the Application, so no ViewModelProvider factory
        // is involved.
        vm = ChatViewModel(app)
        // DataStore files outlive a test in this process: start from an empty chat state
        vm.repository.update { ChatState() }
        // the screen keeps these flows collected
        vm.viewModelScope.launch { vm.chatState.collect {} }
        vm.viewModelScope.launch { vm.appSettings.collect {} }
        // Non-empty providers show that the settings update reached the view model before
        // selectProvider is given an id it must recognise.
        waitUntil { vm.appSettings.value.providers.isNotEmpty() }
        // Sending needs a provider selected in the chat settings. The wait after it lets the
        // stored state catch up.
        vm.selectProvider(remote.providers.first().id)
        waitUntil { vm.chatState.value.settings.selectedProviderId != null }
    }

    private fun waitUntil(condition: () -> Boolean) {
        // The 15-second deadline turns a stuck condition into an IllegalStateException ("timed
        // out") instead of a hung test.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // viewModelScope work is dispatched on the main looper, which Robolectric only runs
            // when idle() is called. The sleep gives network threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun send(text: String): ChatConversation {
        // With no current conversation the count starts at 0. A completed send adds exactly the
        // user message and the assistant reply, hence before + 2.
        val before = vm.chatState.value.currentConversation?.messages?.size ?: 0
        vm.sendMessage(text)
        // isLoading alone can already be false before the send begins. The message count shows
        // that the reply has actually been stored.
        waitUntil { !vm.isLoading.value && vm.chatState.value.currentConversation?.messages?.size == before + 2 }
        return vm.chatState.value.currentConversation!!
    }

    @Test
    fun replyIsStreamedStoredAndMemoryExtracted() {
        // The two queued answers are used in order: the first answers the chat, and the second
        // answers the memory-extraction request made after it.
        Backend.queueReply("你好，我记住了你喜欢猫。")
        // the memory extraction after the reply goes to /completions
        Backend.queueReply("""```json
[{"content":"用户喜欢猫","type":"USER_PREFERENCE","confidence":0.9}]
```""")
        val conv = send("我喜欢猫")
        // For a message this short, the test expects both the title and the summary to be the
        // first user message unchanged.
        assertEquals("我喜欢猫", conv.title)
        assertEquals(listOf(ChatMessageRole.USER, ChatMessageRole.ASSISTANT), conv.messages.map { it.role })
        assertEquals("你好，我记住了你喜欢猫。", conv.messages[1].content)
        assertEquals("我喜欢猫", conv.summary)
        // Extraction finishes after the reply is stored, so it gets its own wait. The fenced JSON
        // array yields exactly one node.
        waitUntil { vm.chatState.value.memoryGraph.nodes.isNotEmpty() }
        val node = vm.chatState.value.memoryGraph.nodes.single()
        // The pair compares content and type in one assertion.
        assertEquals("用户喜欢猫" to MemoryNodeType.USER_PREFERENCE, node.content to node.type)

        // without a queued answer the stand-in echoes the message
        assertEquals("再说一遍", send("再说一遍").messages.last().content)
    }

    @Test
    fun toolCallReadsTimetableAndLoopContinues() {
        runBlocking {
            // The course goes through TimetableStore, which the timetable tool reads. addCourse
            // suspends, hence runBlocking.
            TimetableStore(app).addCourse(Course(name = "高等数学", dayOfWeek = 3, startSection = 1, endSection = 2, location = "A101"))
        }
        // The first request is answered with the tool call. The view model runs the tool and asks
        // again, and the queued reply answers that second request.
        Backend.queueToolCall("get_timetable_by_weekday", """{"day_of_week":3}""")
        Backend.queueReply("周三第1-2节有高等数学。")
        val reply = send("周三有什么课？").messages.last().content
        // The stored reply is the model's text on the first line, followed by one 🔧 line per tool
        // run with its result. The timetable line carries the course, the room and a start time
        // taken from the section table.
        val lines = reply.lines()
        assertEquals("周三第1-2节有高等数学。", lines.first())
        assertTrue(lines[1], lines[1].startsWith("🔧 get_timetable_by_weekday: ") && "高等数学" in lines[1] && "A101" in lines[1] && "08:00-" in lines[1])

        // a tool that changes the app: switch_agent runs its side effect; a bad argument is answered, not thrown
        Backend.queueToolCall("switch_agent", """{"agent_id":"__coder__"}""")
        Backend.queueToolCall("get_timetable_by_weekday", """{"day_of_week":9}""")
        Backend.queueReply("好了")
        val log = send("换成编程助手").messages.last().content
        assertTrue(log, "已切换到智能体: 编程助手" in log && "参数 day_of_week 必须是 1-7" in log)
        // switch_agent's effect is visible in the view model state, not only in the log text.
        assertEquals("__coder__", vm.chatState.value.currentAgent?.id)

        // a model that keeps asking for tools: the fifth round offers none, so it still ends in a reply
        repeat(5) { Backend.queueToolCall("get_current_time", "{}") }
        val last = send("现在几点").messages.last().content.lines()
        assertEquals("现在几点", last.first())
        assertEquals(4, last.count { it.startsWith("🔧 get_current_time: ") })
    }

    @Test
    fun conversationsAgentsAndMemoriesByHand() {
        // Creating a conversation is asynchronous, so each step waits for the conversation count
        // before reading the current id.
        vm.createNewConversation()
        waitUntil { vm.chatState.value.conversations.size == 1 }
        val first = vm.chatState.value.currentConversationId!!
        vm.createNewConversation()
        waitUntil { vm.chatState.value.conversations.size == 2 }
        assertTrue(vm.chatState.value.currentConversationId != first)

        vm.selectAgent("__creative__")
        vm.createAgent("翻译官", "把用户的话翻译成英文", "📚")
        // Four agents means the created one joined three others. Creating an agent leaves the
        // selection on __creative__, whose name is 创意写作.
        waitUntil { vm.chatState.value.agents.size == 4 }
        assertEquals("创意写作", vm.chatState.value.currentAgent?.name)

        vm.addManualMemory("我住在北京", MemoryNodeType.FACTUAL_INFO)
        // An imported key–value memory becomes one node whose content is "key: value".
        vm.importMemories(listOf(ChatMemory(key = "生日", value = "5月1日")))
        waitUntil { vm.chatState.value.memoryGraph.nodes.size == 2 }
        val nodes = vm.chatState.value.memoryGraph.nodes
        assertEquals(listOf("我住在北京", "生日: 5月1日"), nodes.map { it.content })
        // A manual memory is tied to the conversation that was current when it was added.
        assertEquals(vm.chatState.value.currentConversationId, nodes[0].sourceConversationId)
        vm.deleteMemoryNode(nodes[0].id)
        waitUntil { vm.chatState.value.memoryGraph.nodes.size == 1 }

        vm.selectConversation(first)
        // Deleting the selected conversation moves the selection to one that remains.
        vm.deleteConversation(first)
        waitUntil { vm.chatState.value.conversations.size == 1 }
        assertTrue(vm.chatState.value.currentConversationId != first)

        // a new conversation keeps the long-term memories
        vm.createNewConversation()
        waitUntil { vm.chatState.value.conversations.size == 2 }
        vm.addManualMemory("喜欢猫", MemoryNodeType.USER_PREFERENCE)
        // Two nodes, the one left from earlier plus the new one, show that switching to a new
        // conversation kept the graph.
        waitUntil { vm.chatState.value.memoryGraph.nodes.size == 2 }
    }

    @Test
    fun consolidationMovesRelationsToTheLastKeeper() {
        // b merges into a, then a into c (more confident): x's relation to b ends at c
        val a = MemoryNode(content = "喜欢 猫", type = MemoryNodeType.USER_PREFERENCE, confidence = 0.5f)
        // All three copies share a's content and type, so they count as duplicates; only id and
        // confidence differ. x differs in both content and type, so it is kept.
        val nodes = listOf(a, a.copy(id = "b", confidence = 0.4f), a.copy(id = "c", confidence = 0.9f),
            MemoryNode(id = "x", content = "住在 北京", type = MemoryNodeType.FACTUAL_INFO))
        val edges = listOf(MemoryEdge(sourceNodeId = "x", targetNodeId = "b", relation = "关系"))
        // The graph is written straight into the repository, so no reply or extraction step is
        // needed.
        runBlocking { vm.repository.update { it.copy(memoryGraph = MemoryGraph(nodes, edges)) } }
        waitUntil { vm.chatState.value.memoryGraph.nodes.size == 4 }
        vm.consolidateMemories()
        // A non-null consolidationResult is the signal that consolidation has finished.
        waitUntil { vm.consolidationResult.value != null }
        assertEquals(listOf("c", "x"), vm.chatState.value.memoryGraph.nodes.map { it.id })
        assertEquals(listOf("x" to "c"), vm.chatState.value.memoryGraph.edges.map { it.sourceNodeId to it.targetNodeId })
        // Three duplicates collapse into one node, so two merges are counted.
        assertEquals(2, vm.consolidationResult.value!!.duplicatesMerged)
    }

    @Test
    fun sendingLoggedOutShowsTheError() {
        // With auth cleared, the send fails at the login check and the view model shows the error
        // with the "发送失败: " prefix.
        AuthRepository.getInstance(app).clearAuth()
        vm.sendMessage("你好")
        waitUntil { vm.errorMessage.value != null }
        assertEquals("发送失败: 未登录，请先登录", vm.errorMessage.value)
        waitUntil { !vm.isLoading.value }
        // The user's message is kept, and no assistant message is added when sending fails.
        assertEquals(listOf("你好"), vm.chatState.value.currentConversation!!.messages.map { it.content })
    }
}
