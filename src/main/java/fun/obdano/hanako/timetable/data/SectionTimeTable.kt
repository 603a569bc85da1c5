/*
 * Holds a serializable, named list of section times; a new table gets a random UUID string as its
 * id and the default times.
 */
package `fun`.obdano.hanako.timetable.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SectionTimeTable(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "默认",
    val times: List<SectionTime> = defaultSectionTimes(),
) {
    /**
     * All three arguments are required here, so a call naming slots uses this factory and passes
     * the slots on as times.
     */
    companion object {
        /** Callers name the times "slots". */
        operator fun invoke(id: String, name: String, slots: List<SectionTime>) = SectionTimeTable(id, name, times = slots)
    }
}
