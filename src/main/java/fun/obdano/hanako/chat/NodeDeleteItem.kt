/*
 * Renders one lazy-list row with a centered red text button that hands the bound node's id to the
 * supplied delete callback when tapped. The class is built with the callback and the node, and the
 * composable is then invoked with the row's LazyItemScope.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, and the deletion itself is whatever onDelete does, so the row stays
 * visible until the caller's list no longer contains this node.
 */
class NodeDeleteItem(
    private val onDelete: (String) -> Unit,
    private val node: MemoryNode,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { onDelete(node.id) }, colors = ButtonDefaults.textButtonColors(
                        contentColor = IOSColors.red
                    )
                ) {
                    Text("删除此记忆")
                }
            }
        }
    }
}
