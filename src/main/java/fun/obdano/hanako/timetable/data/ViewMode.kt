/*
 * Two serializable view choices: a whole week or a single day.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

@Serializable
enum class ViewMode {
    WEEK,
    DAY
}
