/*
 * Runs one consolidation pass over a memory graph and returns new lists and counts without
 * changing its inputs. It merges near-duplicate nodes, redirects and cleans edges, links remaining
 * pairs that are fairly similar, and then drops stale low-confidence nodes, in that order.
 * Similarity comes from viewModel.calculateContentSimilarity, called once per compared pair in
 * both the merge scan and the linking scan. Both scans are therefore quadratic in the node count.
 */
package `fun`.obdano.hanako.chat

/**
 * 记忆整合（合并相似节点，清理低价值记忆）
 */
fun consolidateMemoryGraph(
    viewModel: ChatViewModel,
    nodes: List<MemoryNode>,
    edges: List<MemoryEdge>
): ChatViewModel.ConsolidationData {
    var mergedCount = 0
    var newEdgesCount = 0
    var removedCount = 0

    // 1. 去重合并相似节点
    val nodesToMerge = mutableSetOf<String>()
    val mergeMapping = mutableMapOf<String, String>() // oldId -> newId

    // Pairwise scan over every node pair. A node already marked as merged is skipped as the second
    // of a pair, and the first of a pair stops pairing once it is merged. A kept node can absorb
    // several others.
    for (i in nodes.indices) {
        if (nodes[i].id in nodesToMerge) continue
        for (j in i + 1 until nodes.size) {
            if (nodes[j].id in nodesToMerge) continue
            val similarity = viewModel.calculateContentSimilarity(nodes[i].content, nodes[j].content)
            // Worked case: i has confidence 0.9 and was updated at 100, and j has 0.6 and was
            // updated at 200. keepFirst needs i to win on both, so it is false. j is kept, i is
            // merged into j, and the inner loop stops.
            if (similarity > 0.7f) {
                // 保留置信度高、最近更新的那个
                val keepFirst = nodes[i].confidence >= nodes[j].confidence && nodes[i].updatedAtMillis >= nodes[j].updatedAtMillis
                val keep = if (keepFirst) nodes[i] else nodes[j]
                val merge = if (keepFirst) nodes[j] else nodes[i]
                nodesToMerge.add(merge.id)
                mergeMapping[merge.id] = keep.id
                // Each merge adds an id not yet in nodesToMerge, so mergedCount always equals that
                // set's size.
                mergedCount++
                if (!keepFirst) break
            }
        }
    }

    // 移除被合并的节点，更新边
    val updatedEdges = edges.map { edge ->
        val newSource = generateSequence(edge.sourceNodeId) { mergeMapping[it] }.last()
        val newTarget = generateSequence(edge.targetNodeId) { mergeMapping[it] }.last()
        // Edges pointing at a merged node are redirected to its keeper. The mapping is followed
        // to the end, as a keeper may itself be merged later. An edge between two nodes merged
        // together becomes a self-loop and is dropped below.
        edge.copy(sourceNodeId = newSource, targetNodeId = newTarget)
    }.toMutableList()

    // Merged nodes are simply dropped, and the keeper's content and fields stay as they were.
    val updatedNodes = nodes.filterNot { it.id in nodesToMerge }

    // 2. 过滤无效关系（引用已删除节点或自环）并去重
    val validNodeIds = updatedNodes.map { it.id }.toSet()
    // The dedupe key is directional, so A→B and B→A both survive this step.
    val filteredEdges = updatedEdges.filter { edge ->
        edge.sourceNodeId in validNodeIds &&
        edge.targetNodeId in validNodeIds &&
        edge.sourceNodeId != edge.targetNodeId
    }.distinctBy { "${it.sourceNodeId}-${it.targetNodeId}" }
        .toMutableList()

    // 3. 挖掘新关系（基于内容相似度，双向检查避免重复）
    val existingPairs = filteredEdges.map { "${it.sourceNodeId}-${it.targetNodeId}" }.toMutableSet()
    for (i in updatedNodes.indices) {
        for (j in i + 1 until updatedNodes.size) {
            val pairKey = "${updatedNodes[i].id}-${updatedNodes[j].id}"
            val reversePairKey = "${updatedNodes[j].id}-${updatedNodes[i].id}"
            
            // Either direction counts as existing, so a reverse duplicate is never added for a
            // pair already linked.
            if (pairKey in existingPairs || reversePairKey in existingPairs) continue
            
            val similarity = viewModel.calculateContentSimilarity(updatedNodes[i].content, updatedNodes[j].content)
            // Linking uses a lower bar than merging (0.5 against 0.7), so a pair can be linked
            // without being merged.
            if (similarity > 0.5f) {
                // New edges always point from the earlier node in list order to the later one.
                filteredEdges.add(
                    MemoryEdge(
                        sourceNodeId = updatedNodes[i].id,
                        targetNodeId = updatedNodes[j].id,
                        relation = "相关"
                    )
                )
                existingPairs.add(pairKey)
                newEdgesCount++
            }
        }
    }

    // 4. 清理30天前无访问且置信度<0.3的节点
    val now = System.currentTimeMillis()
    // 30 days = 2,592,000,000 ms, which needs Long arithmetic.
    val monthMillis = 30L * 24 * 60 * 60 * 1000
    // Removal runs after the edges are built. Example: a node last accessed 31 days ago with
    // confidence 0.2 is removed. One with confidence 0.3 is kept because the test is strictly
    // below, and so is any node accessed within 30 days.
    val finalNodes = updatedNodes.filter { node ->
        val millisSinceAccess = now - node.lastAccessedMillis
        val shouldRemove = millisSinceAccess > monthMillis && node.confidence < 0.3f
        // filter runs the predicate once per node, so the counter matches the number removed.
        if (shouldRemove) removedCount++
        !shouldRemove
    }

    return ChatViewModel.ConsolidationData(finalNodes, filteredEdges, mergedCount, newEdgesCount, removedCount)
}
