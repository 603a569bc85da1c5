/*
 * Draws a lazy-list block of the memory nodes linked to one node: a header with a link icon and
 * the edge count, then one tinted card per edge. For each edge it takes the endpoint that is not
 * the current node, looks it up in allNodes by id, and colors the card by that node's type.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class RelatedEdgesItem(
    private val relatedEdges: List<MemoryEdge>,
    private val node: MemoryNode,
    private val allNodes: List<MemoryNode>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(horizontal = 16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.Link,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = IOSColors.gray1
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The count is relatedEdges.size, not the number of cards drawn, so edges
                    // whose other end is missing from allNodes still count here.
                    Text(
                        "关联记忆 (${relatedEdges.size})",
                        style = TextStyle(color = IOSColors.gray1, fontSize = 13.sp)
                    )
                }
                relatedEdges.forEach { edge ->
                    // The node on the other end of the edge
                    val relatedNodeId = if (edge.sourceNodeId == node.id) edge.targetNodeId else edge.sourceNodeId
                    // Linear search per edge, so cost grows with edges times nodes; with duplicate
                    // ids the first match wins.
                    val relatedNode = allNodes.find { it.id == relatedNodeId }
                    // Edges whose other end is not in allNodes are skipped silently with no
                    // placeholder card.
                    if (relatedNode != null) {
                        Surface(
                            shape = RoundedCornerShape(IOSRadius.small),
                            color = relatedNode.type.toColor().copy(alpha = 0.05f),
                            border = BorderStroke(0.5.dp, relatedNode.type.toColor().copy(alpha = 0.15f))
                        ) {
                            EdgeSurfaceContent(relatedNode, edge)
                        }
                    }
                }
            }
        }
    }
}
