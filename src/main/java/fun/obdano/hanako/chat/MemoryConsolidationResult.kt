/*
 * Holds four counts, each defaulting to zero so callers can pass only some.
 */
package `fun`.obdano.hanako.chat

data class MemoryConsolidationResult(
    val duplicatesMerged: Int = 0,
    val edgesCreated: Int = 0,
    val nodesRemoved: Int = 0,
    val nodesKept: Int = 0,
)
