/*
 * Bundles the preprocessed Markdown, its parsed tree and the copy-marker tokens, which default to
 * an empty list.
 */
package `fun`.obdano.hanako.overlay

import org.intellij.markdown.ast.ASTNode

data class MarkdownParseResult(
    val preprocessed: String,
    val astTree: ASTNode,
    val copyMarkers: List<CopyMarkerToken> = emptyList()
)
