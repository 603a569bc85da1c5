/*
 * A content-type function that returns null for every item.
 */
package `fun`.obdano.hanako.timetable.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
