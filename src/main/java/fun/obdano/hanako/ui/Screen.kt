package `fun`.obdano.hanako.ui

/** The three pages of the main shell, in tab order. */
enum class Screen { HOME, TIMETABLE, SETTINGS }
