/*
 * A stateless comparator for sorting courses; used with a stable sort such as sortedWith, courses
 * starting in the same section keep their input order.
 */
package `fun`.obdano.hanako.timetable.ui

import `fun`.obdano.hanako.timetable.data.Course

/**
 * Orders courses by startSection ascending; courses sharing a section compare equal.
 */
internal class CourseStartSectionComparator : Comparator<Course> {
  override fun compare(a: Course, b: Course): Int {
    return compareValues(a.startSection, b.startSection)
  }
}
