package `fun`.obdano.hanako.network

import `fun`.obdano.hanako.data.ProviderKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 把工具定义写成各厂商的 tools 格式（后端原样转发）。 */
object ToolRegistry {
    fun formatForProvider(tools: List<ToolDef>, kind: ProviderKind): JsonElement = when (kind) {
        ProviderKind.OPENAI_COMPATIBLE -> JsonArray(tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", schema(tool))
                })
            }
        })
        ProviderKind.OPENAI_RESPONSES -> JsonArray(tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", schema(tool))
            }
        })
        ProviderKind.ANTHROPIC -> JsonArray(tools.map { tool ->
            buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                put("input_schema", schema(tool))
            }
        })
        ProviderKind.GOOGLE -> buildJsonArray {
            add(buildJsonObject {
                put("functionDeclarations", JsonArray(tools.map { tool ->
                    buildJsonObject {
                        put("name", tool.name)
                        put("description", tool.description)
                        put("parameters", schema(tool))
                    }
                }))
            })
        }
    }

    private fun schema(tool: ToolDef): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            tool.params.forEach { p ->
                put(p.name, buildJsonObject {
                    put("type", p.type)
                    put("description", p.description)
                })
            }
        })
        put("required", JsonArray(tool.params.filter { it.required }.map { JsonPrimitive(it.name) }))
    }
}
