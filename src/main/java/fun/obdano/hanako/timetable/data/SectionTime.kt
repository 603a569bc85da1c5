package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

/**
 * Times are unvalidated strings; the defaults give a 50-minute section.
 */
@Serializable
data class SectionTime(val startTime: String = "08:00", val endTime: String = "08:50") {
    /** The section number is the list position, so it is not stored. */
    constructor(section: Int, startTime: String, endTime: String) : this(startTime, endTime)
}
