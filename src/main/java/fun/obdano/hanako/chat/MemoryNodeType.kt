/*
 * Lists the categories a memory node can belong to; serialization writes each constant by name.
 */
package `fun`.obdano.hanako.chat

import kotlinx.serialization.Serializable

@Serializable
enum class MemoryNodeType {
    USER_PREFERENCE,  // 用户偏好
    FACTUAL_INFO,     // 固定事实性信息（地点、日期、人名等）
    TOPIC,            // 对话主题
    TODO,             // 待办事项
    RELATIONSHIP      // 关系信息（人与人/概念之间）
}
