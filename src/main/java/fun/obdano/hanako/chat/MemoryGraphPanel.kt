/*
 * Bottom sheet for the memory graph. It shows a header with counts and the memory switch, the
 * import, export and add actions, a consolidation row with its last result, and then one card per
 * memory node. Tapping a card expands it in place, adding items for its source conversation, its
 * related edges and a delete action, and only one card is expanded at a time. A separate dialog,
 * composed outside the sheet, adds a memory by hand. All data changes go through the callbacks,
 * and the panel keeps only UI state.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Accent colour per type, used for labels and, at 8% alpha, for card backgrounds. The when has no
 * else, so a new MemoryNodeType must get a colour here before the code compiles.
 */
fun MemoryNodeType.toColor(): Color = when (this) {
    MemoryNodeType.USER_PREFERENCE -> IOSColors.Pink
    MemoryNodeType.FACTUAL_INFO -> IOSColors.blue
    MemoryNodeType.TOPIC -> IOSColors.Orange
    MemoryNodeType.TODO -> IOSColors.Green
    MemoryNodeType.RELATIONSHIP -> IOSColors.purple
}

/**
 * Shows the node's source conversation id, or the fallback text when it has none.
 */
@Composable
internal fun MemoryNodeSourceSurfaceContent(node: MemoryNode) {
    Text(
        node.sourceConversationId ?: "无", fontSize = 13.sp, color = IOSColors.Label,
        modifier = Modifier.padding(horizontal = IOSSpacing.lg, vertical = IOSSpacing.md),
    )
}

/**
 * One related-node entry: the edge's relation and the related node's type label in that type's
 * colour, then the node's content.
 */
@Composable
internal fun EdgeSurfaceContent(relatedNode: MemoryNode, edge: MemoryEdge) {
    Column(Modifier.padding(horizontal = IOSSpacing.lg, vertical = IOSSpacing.md)) {
        Text("${edge.relation} · ${relatedNode.type.toLabel()}", fontSize = 11.sp, color = relatedNode.type.toColor())
        Text(relatedNode.content, fontSize = 14.sp, color = IOSColors.Label)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoryGraphPanel(
    memoryGraph: MemoryGraph,
    memoryEnabled: Boolean,
    onToggleMemory: () -> Unit,
    onDeleteMemory: (String) -> Unit,
    onAddManualMemory: (String, MemoryNodeType) -> Unit,
    onImportMemory: () -> Unit,
    onExportMemory: () -> Unit,
    onTriggerConsolidation: () -> Unit,
    onClearConsolidationResult: () -> Unit,
    isConsolidating: Boolean,
    consolidationResult: MemoryConsolidationResult?,
    onDismiss: () -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    // Kept as the MutableState itself so it can be handed to MemoryGraphPanelActions as a holder
    // rather than a value.
    val showAddDialog = remember { mutableStateOf(false) }
    // Holds a single id, so expanding one card collapses any other. Tapping the expanded card sets
    // it back to null.
    var expandedId by remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = IOSSpacing.xl), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("记忆图谱", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "${memoryGraph.nodes.size} 条记忆 · ${memoryGraph.edges.size} 条关联",
                            fontSize = 13.sp, color = IOSColors.gray1,
                        )
                    }
                    // The switch ignores the new value and just calls onToggleMemory, so it shows
                    // whatever memoryEnabled the caller passes back.
                    Switch(checked = memoryEnabled, onCheckedChange = { onToggleMemory() })
                }
                MemoryGraphPanelActions(onImportMemory, onExportMemory, showAddDialog)
                HorizontalDivider(color = IOSColors.separator)
                // A new row object is built on each composition and invoked at once, so it always
                // sees the current isConsolidating.
                ConsolidateMemoriesRow(isConsolidating, onTriggerConsolidation)()
                // The summary stays until onClearConsolidationResult runs and the caller passes
                // null.
                if (consolidationResult != null) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = IOSSpacing.xl), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "合并 ${consolidationResult.duplicatesMerged} 条，新增关联 ${consolidationResult.edgesCreated} 条，" +
                                "清理 ${consolidationResult.nodesRemoved} 条，保留 ${consolidationResult.nodesKept} 条",
                            fontSize = 13.sp, color = IOSColors.purple, modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = onClearConsolidationResult) { Text("知道了") }
                    }
                }
                HorizontalDivider(color = IOSColors.separator)
            }
            if (memoryGraph.nodes.isEmpty()) {
                item { Text("暂无记忆", color = IOSColors.gray1, modifier = Modifier.padding(IOSSpacing.xl)) }
            }
            // forEach with single item calls is used instead of items() because an expanded node
            // adds up to three more items. The suffixed keys keep every key unique within the
            // list.
            memoryGraph.nodes.forEach { node ->
                item(key = node.id) {
                    Surface(
                        shape = RoundedCornerShape(IOSRadius.medium),
                        color = node.type.toColor().copy(alpha = 0.08f),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = IOSSpacing.xl, vertical = IOSSpacing.sm)
                            .clickable { expandedId = if (expandedId == node.id) null else node.id },
                    ) {
                        Column(Modifier.padding(IOSSpacing.lg)) {
                            Text(node.type.toLabel(), fontSize = 11.sp, color = node.type.toColor())
                            Text(node.content, fontSize = 15.sp)
                        }
                    }
                }
                if (expandedId == node.id) {
                    if (node.sourceConversationId != null) {
                        item(key = node.id + "_source") { with(MemoryNodeSourceItem(clipboardManager, node)) { Content() } }
                    }
                    // Edges touching the node in either direction. The full node list is passed
                    // along so the other end of each edge can be looked up.
                    val relatedEdges = memoryGraph.edges.filter { it.sourceNodeId == node.id || it.targetNodeId == node.id }
                    if (relatedEdges.isNotEmpty()) {
                        item(key = node.id + "_edges") { RelatedEdgesItem(relatedEdges, node, memoryGraph.nodes)(this) }
                    }
                    // An expanded node always gets the delete action, even with no source or
                    // edges.
                    item(key = node.id + "_delete") { NodeDeleteItem(onDeleteMemory, node)(this) }
                }
            }
            item { Spacer(Modifier.size(IOSSpacing.section)) }
        }
    }

    if (showAddDialog.value) {
        // These values are remembered inside the if, so they live only while the dialog is
        // composed. Closing it discards the draft, and the next opening starts empty with the
        // factual type.
        var content by remember { mutableStateOf("") }
        var type by remember { mutableStateOf(MemoryNodeType.FACTUAL_INFO) }
        // Confirm works only for non-blank content, adds the trimmed text, and closes the dialog
        // itself.
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("手动添加记忆") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(IOSSpacing.md)) {
                    OutlinedTextField(content, { content = it }, label = { Text("内容") })
                    Row(horizontalArrangement = Arrangement.spacedBy(IOSSpacing.sm)) {
                        // One chip per enum entry, in declaration order, with the current type's
                        // chip shown as selected.
                        MemoryNodeType.entries.forEach { t ->
                            FilterChip(selected = t == type, onClick = { type = t }, label = { Text(t.toLabel()) })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onAddManualMemory(content.trim(), type); showAddDialog.value = false },
                    enabled = content.isNotBlank(),
                ) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("取消") } },
        )
    }
}
