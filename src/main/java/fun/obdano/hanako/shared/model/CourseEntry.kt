package `fun`.obdano.hanako.shared.model

import `fun`.obdano.hanako.timetable.data.Course

/** 导入时一条课程记录：与课表里的 [Course] 是同一个类型。 */
typealias CourseEntry = Course
