/*
 * Sends course-page HTML to the course import service held by the app container, using the chosen
 * provider and model. Returns the parsed courses paired with a semester name that may be null.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.timetable.data.Course

/** 解析课程 HTML */
suspend fun parseCourses(
    context: Context,
    aiProvider: ModelProviderConfig,
    aiModel: String,
    trustAllHttps: Boolean,
    html: String,
): Pair<List<Course>, String?> {
    // This cast throws ClassCastException unless the application class is HanakoApplication.
    val app = context.applicationContext as HanakoApplication
    val result = app.container.courseImportService.parseCoursesFromHtml(
        html = html,
        provider = aiProvider,
        model = aiModel,
        trustAllHttps = trustAllHttps,
    )
    return result.courses to result.semesterName
}
