package `fun`.obdano.hanako.overlay

import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/**
 * Being private at top level, this class is usable only within this file.
 */
private data class CopyMarkerOccurrence(
    val start: Int,
    val length: Int,
    val key: String,
    val copyText: String
)

private val CopyMarkerPattern = Regex("""\[copy:([^\]\n]+)]""")

/**
 * Replaces each `[copy:内容]` marker with a placeholder that Markdown keeps as plain text, then
 * parses the result; the tokens map each placeholder back to the text its copy button copies.
 */
fun parseMarkdownWithCopyMarkers(text: String): MarkdownParseResult {
    val occurrences = CopyMarkerPattern.findAll(text).mapIndexed { index, match ->
        CopyMarkerOccurrence(match.range.first, match.value.length, "⟦copy$index⟧", match.groupValues[1].trim())
    }.toList()
    val preprocessed = StringBuilder(text)
    // From the end, so earlier offsets stay valid.
    occurrences.asReversed().forEach { preprocessed.replace(it.start, it.start + it.length, it.key) }
    val markdown = preprocessed.toString()
    val tree = MarkdownParser(CommonMarkFlavourDescriptor()).buildMarkdownTreeFromString(markdown)
    return MarkdownParseResult(markdown, tree, occurrences.map { CopyMarkerToken(it.key, it.copyText) })
}
