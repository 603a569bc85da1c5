/*
 * Immutable record of one debug log line: timestamp, level, tag and message.
 */
package `fun`.obdano.hanako.debug

data class AppDebugLogEntry(
    val timestamp: Long,
    val level: String,
    val tag: String,
    val message: String
)
