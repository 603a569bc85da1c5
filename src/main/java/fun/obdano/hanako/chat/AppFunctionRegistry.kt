package `fun`.obdano.hanako.chat

import android.content.Context
import android.os.Build
import `fun`.obdano.hanako.BuildConfig
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.SettingsRepository
import `fun`.obdano.hanako.network.ToolDef
import `fun`.obdano.hanako.network.ToolParam
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 聊天中可调用的应用功能（工具）。每个工具从应用自己的数据（课表、账号、聊天状态）读出结果，
 * 以 JSON 文本返回给模型；会修改数据的工具只核对参数，写入由 ChatViewModel.executeToolSideEffect 完成。
 */
class AppFunctionRegistry(
    private val context: Context,
    private val timetableStore: TimetableStore,
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    private val chatStateProvider: () -> ChatState,
) {
    val tools: List<ToolDef> = listOf(
        ToolDef("get_current_time", "获取当前日期、时间和星期", emptyList()),
        ToolDef("get_current_semester", "获取当前学期信息，包括当前周次 currentWeek 和总周数", emptyList()),
        ToolDef("get_timetable", "获取当前学期本周的全部课程（含上课钟点时间）", emptyList()),
        ToolDef(
            "get_timetable_by_weekday", "获取本周某一天的课程（含上课钟点时间）",
            listOf(ToolParam("day_of_week", "integer", "星期几，1=星期一 … 7=星期日")),
        ),
        ToolDef("get_user_profile", "获取当前登录用户的资料（昵称、邮箱、积分）", emptyList()),
        ToolDef("get_login_status", "查询用户是否已登录", emptyList()),
        ToolDef("get_app_info", "获取应用版本号和设备信息", emptyList()),
        ToolDef("get_conversation_list", "获取对话列表", emptyList()),
        ToolDef("get_memory_list", "获取记忆列表（含 id、类型、内容）", emptyList()),
        ToolDef("get_memory_stats", "获取记忆统计（按类型计数、关联数、是否启用）", emptyList()),
        ToolDef("create_new_conversation", "创建一个新对话", emptyList()),
        ToolDef("list_agents", "列出所有智能体（含 id 和名称）", emptyList()),
        ToolDef(
            "switch_agent", "切换当前使用的智能体",
            listOf(ToolParam("agent_id", "string", "智能体 id，先用 list_agents 获取")),
        ),
        ToolDef(
            "add_memory", "添加一条记忆",
            listOf(
                ToolParam("content", "string", "记忆内容"),
                ToolParam("type", "string", "USER_PREFERENCE|FACTUAL_INFO|TOPIC|TODO|RELATIONSHIP"),
            ),
        ),
        ToolDef(
            "delete_memory", "删除一条记忆",
            listOf(ToolParam("memory_id", "string", "记忆 id，先用 get_memory_list 获取")),
        ),
    )

    suspend fun execute(name: String, args: JsonObject): String {
        val state = chatStateProvider()
        return when (name) {
            "get_current_time" -> {
                val now = LocalDateTime.now()
                buildJsonObject {
                    put("date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                    put("time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                    put("dayOfWeek", now.dayOfWeek.value)
                }.toString()
            }
            "get_current_semester" -> {
                val data = timetableStore.getFreshData()
                val semester = data.semesters.find { it.id == data.currentSemesterId } ?: return "未设置当前学期"
                buildJsonObject {
                    put("name", semester.name)
                    put("currentWeek", semester.currentWeek)
                    put("totalWeeks", semester.totalWeeks)
                    put("startDate", semester.startDate.toString())
                    put("endDate", semester.endDate.toString())
                }.toString()
            }
            "get_timetable" -> {
                val data = timetableStore.getFreshData()
                coursesJson(data, timetableStore.getCurrentSemesterCourses(data).sortedWith(compareBy({ it.dayOfWeek }, { it.startSection })))
            }
            "get_timetable_by_weekday" -> {
                val day = args["day_of_week"]?.jsonPrimitive?.intOrNull?.takeIf { it in 1..7 }
                    ?: return "参数 day_of_week 必须是 1-7"
                val data = timetableStore.getFreshData()
                val week = data.semesters.find { it.id == data.currentSemesterId }?.currentWeek ?: 1
                coursesJson(data, timetableStore.getCoursesForDay(data, day, week))
            }
            "get_user_profile" -> {
                val user = authRepository.currentUser.value ?: return "未登录"
                buildJsonObject {
                    put("nickname", user.nickname)
                    put("email", user.email)
                    put("points", user.points)
                }.toString()
            }
            "get_login_status" -> if (authRepository.getToken().isNullOrBlank()) "未登录" else "已登录"
            "get_app_info" -> buildJsonObject {
                put("package", context.packageName)
                put("appVersion", BuildConfig.VERSION_NAME)
                put("versionCode", BuildConfig.VERSION_CODE)
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("androidVersion", Build.VERSION.RELEASE)
            }.toString()
            "get_conversation_list" -> buildJsonArray {
                state.conversations.forEach { conv ->
                    addJsonObject {
                        put("id", conv.id)
                        put("title", conv.title)
                        put("messageCount", conv.messages.size)
                        put("current", conv.id == state.currentConversationId)
                    }
                }
            }.toString()
            "get_memory_list" -> buildJsonArray {
                state.memoryGraph.nodes.forEach { node ->
                    addJsonObject {
                        put("id", node.id)
                        put("type", node.type.name)
                        put("content", node.content)
                    }
                }
            }.toString()
            "get_memory_stats" -> buildJsonObject {
                put("memoryEnabled", state.settings.memoryEnabled)
                put("nodeCount", state.memoryGraph.nodes.size)
                put("edgeCount", state.memoryGraph.edges.size)
                MemoryNodeType.entries.forEach { type -> put(type.name, state.memoryGraph.nodes.count { it.type == type }) }
            }.toString()
            "create_new_conversation" -> "已创建新对话"
            "list_agents" -> buildJsonArray {
                state.agents.forEach { agent ->
                    addJsonObject {
                        put("id", agent.id)
                        put("name", agent.name)
                        put("current", agent.id == state.currentAgent?.id)
                    }
                }
            }.toString()
            "switch_agent" -> {
                val id = args["agent_id"]?.jsonPrimitive?.contentOrNull
                state.agents.find { it.id == id }?.let { "已切换到智能体: ${it.name}" } ?: "未找到智能体: $id"
            }
            "add_memory" -> args["content"]?.jsonPrimitive?.contentOrNull?.let { "已添加记忆: $it" } ?: "缺少参数 content"
            "delete_memory" -> {
                val id = args["memory_id"]?.jsonPrimitive?.contentOrNull
                if (state.memoryGraph.nodes.any { it.id == id }) "已删除记忆: $id" else "未找到记忆: $id"
            }
            else -> "未知工具: $name"
        }
    }

    /** Courses with their real clock times, from custom times or the section time table. */
    private fun coursesJson(data: TimetableData, courses: List<Course>): String {
        val times = (timetableStore.getCurrentTimetableSectionTimeTable(data)
            ?: data.sectionTimeTables.find { it.id == data.currentSectionTimeTableId }
            ?: data.sectionTimeTables.firstOrNull())?.times.orEmpty()
        if (courses.isEmpty()) return "没有课程"
        return buildJsonArray {
            courses.forEach { c ->
                addJsonObject {
                    put("name", c.name)
                    put("dayOfWeek", c.dayOfWeek)
                    put("sections", "${c.startSection}-${c.endSection}")
                    val start = if (c.useCustomTime) c.customStartTime else times.getOrNull(c.startSection - 1)?.startTime
                    val end = if (c.useCustomTime) c.customEndTime else times.getOrNull(c.endSection - 1)?.endTime
                    if (!start.isNullOrBlank() && !end.isNullOrBlank()) put("time", "$start-$end")
                    put("teacher", c.teacher)
                    put("location", c.location)
                    put("weeks", "${c.startWeek}-${c.endWeek}")
                }
            }
        }.toString()
    }
}
