package `fun`.obdano.hanako.network

/** 提供给模型的工具（函数）定义。 */
data class ToolDef(
    val name: String,
    val description: String,
    val params: List<ToolParam> = emptyList(),
)

/** 工具参数；type 为 JSON Schema 类型（string / integer / number / boolean）。 */
data class ToolParam(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = true,
)
