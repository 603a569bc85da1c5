/*
 * Maps memory node types to short Chinese display labels and builds a new list of three built-in
 * chat agents, each with a fixed id, name, system prompt and emoji avatar.
 */
package `fun`.obdano.hanako.chat

/**
 * This when is an expression with no else branch, so it compiles only while these five branches
 * cover every MemoryNodeType constant.
 */
fun MemoryNodeType.toLabel(): String = when (this) {
    MemoryNodeType.USER_PREFERENCE -> "偏好"
    MemoryNodeType.FACTUAL_INFO -> "事实"
    MemoryNodeType.TOPIC -> "话题"
    MemoryNodeType.TODO -> "待办"
    MemoryNodeType.RELATIONSHIP -> "关系"
}

// 默认内置 Agent
fun defaultChatAgents(): List<ChatAgent> = listOf(
    ChatAgent(
        id = "__default__",
        name = "通用助手",
        systemPrompt = "你是一个乐于助人的中文AI助手。请用简洁清晰的中文回答用户的问题。",
        avatarEmoji = "🤓"
    ),
    ChatAgent(
        id = "__creative__",
        name = "创意写作",
        systemPrompt = "你是一个富有创意的写作助手。请发挥想象力，用优美的文字帮助用户完成各类写作任务。",
        avatarEmoji = "✨"
    ),
    ChatAgent(
        id = "__coder__",
        name = "编程助手",
        systemPrompt = "你是一个专业的编程助手。请用清晰的代码和详细的解释帮助用户解决编程问题。优先使用代码块展示代码。",
        avatarEmoji = "💻"
    )
)
