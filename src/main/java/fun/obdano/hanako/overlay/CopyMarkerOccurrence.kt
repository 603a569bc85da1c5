package `fun`.obdano.hanako.overlay

/**
 * Being private at top level, this class is usable only within this file.
 */
private data class CopyMarkerOccurrence(
    val start: Int,
    val length: Int,
    val key: String,
    val copyText: String
)
