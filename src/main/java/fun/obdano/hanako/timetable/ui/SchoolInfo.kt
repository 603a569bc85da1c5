package `fun`.obdano.hanako.timetable.ui

/**
 * Only name is required; system, url and category default to empty strings.
 */
data class SchoolInfo(
    val name: String,
    val system: String = "",
    val url: String = "",
    val category: String = ""
)
