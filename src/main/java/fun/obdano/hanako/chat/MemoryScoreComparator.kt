/*
 * Orders memory nodes by confidence decayed by age in weeks, with the highest score first.
 */
package `fun`.obdano.hanako.chat

/**
 * 统一的时间衰减记忆评分比较器
 * 综合置信度和时间衰减计算综合分数: score = confidence / (1 + weeks_since_creation)
 */
class MemoryScoreComparator(
    private val now: Long,
    private val weekMillis: Long
) : Comparator<MemoryNode> {

    override fun compare(a: MemoryNode, b: MemoryNode): Int {
        // For example, confidence 0.9 on a node created two weeks ago scores 0.9 / (2 + 1) = 0.3.
        val scoreA = a.confidence / ((now - a.createdAtMillis).toDouble() / weekMillis + 1.0)
        val scoreB = b.confidence / ((now - b.createdAtMillis).toDouble() / weekMillis + 1.0)
        // 按综合分数降序排序
        return compareValues(scoreB, scoreA)
    }
}
