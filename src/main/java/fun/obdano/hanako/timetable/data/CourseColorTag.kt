/*
 * Defines ten serializable colour tags for courses, each pairing a Chinese display label with a
 * colour.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

/**
 * colorHex uses the #RRGGBB form, with six hex digits and no alpha.
 */
@Serializable
enum class CourseColorTag(val displayName: String, val colorHex: String) {
    BLUE("蓝色", "#2196F3"),
    GREEN("绿色", "#4CAF50"),
    ORANGE("橙色", "#FF9800"),
    RED("红色", "#F44336"),
    PURPLE("紫色", "#9C27B0"),
    PINK("粉色", "#E91E63"),
    CYAN("青色", "#00BCD4"),
    YELLOW("黄色", "#FFEB3B"),
    BROWN("棕色", "#795548"),
    GREY("灰色", "#9E9E9E")
}
