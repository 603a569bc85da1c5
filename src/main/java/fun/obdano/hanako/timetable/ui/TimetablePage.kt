/*
 * Renders one pager page of the timetable as either a week grid or a single-day view, depending on
 * viewMode. The zero-based page index is turned into a one-based week number. Both views send
 * clicks back through the shared MutableState holders. Tapping a course opens the detail sheet,
 * and tapping an empty slot opens the edit sheet with a new blank course.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.ViewMode
import `fun`.obdano.hanako.timetable.data.WeekType

/**
 * 课表页面
 */
@Composable
fun PagerScope.TimetablePage(
    page: Int,
    timetableData: TimetableData,
    currentSemester: Semester?,
    viewMode: MutableState<ViewMode>,
    selectedDay: MutableState<Int>,
    detailCourse: MutableState<Course?>,
    showCourseDetailSheet: MutableState<Boolean>,
    editingCourse: MutableState<Course?>,
    isNewCourse: MutableState<Boolean>,
    showCourseEditSheet: MutableState<Boolean>
) {
    // Page 0 shows week 1, and page 4 shows week 5.
    val displayedWeek = page + 1
    
    when (viewMode.value) {
        ViewMode.WEEK -> {
            // The empty-slot draft covers one section in the displayed week only. For example,
            // tapping day 3, section 2 on page 4 gives dayOfWeek 3, sections 2 to 2, weeks 5 to 5,
            // WeekType.ALL and an empty name. isNewCourse marks it as an addition rather than an
            // edit of an existing course.
            WeekView(
                timetableData = timetableData,
                displayedWeek = displayedWeek,
                selectedDay = selectedDay.value,
                semester = currentSemester,
                onCourseClick = { course ->
                    detailCourse.value = course
                    showCourseDetailSheet.value = true
                },
                onSlotClick = { day, section ->
                    val course = Course(
                        name = "",
                        dayOfWeek = day,
                        startSection = section,
                        endSection = section,
                        weekType = WeekType.ALL,
                        startWeek = displayedWeek,
                        endWeek = displayedWeek
                    )
                    editingCourse.value = course
                    isNewCourse.value = true
                    showCourseEditSheet.value = true
                }
            )
        }
        ViewMode.DAY -> {
            // DayView is not given the semester, unlike WeekView. selectedDay decides which day is
            // shown, and the slot click builds the same one-section draft as the week view.
            DayView(
                timetableData = timetableData,
                selectedDay = selectedDay.value,
                displayedWeek = displayedWeek,
                onCourseClick = { course ->
                    detailCourse.value = course
                    showCourseDetailSheet.value = true
                },
                onSlotClick = { day, section ->
                    val course = Course(
                        name = "",
                        dayOfWeek = day,
                        startSection = section,
                        endSection = section,
                        weekType = WeekType.ALL,
                        startWeek = displayedWeek,
                        endWeek = displayedWeek
                    )
                    editingCourse.value = course
                    isNewCourse.value = true
                    showCourseEditSheet.value = true
                }
            )
        }
    }
}
