/*
 * Links a placeholder key left in the preprocessed Markdown to the trimmed marker text it
 * replaced.
 */
package `fun`.obdano.hanako.overlay

data class CopyMarkerToken(
    val placeholder: String,
    val copyText: String
)
