/*
 * Draws one selectable icon as a composable, tinted to show whether its value matches the shared
 * selected emoji state.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Implements a composable function type, so an instance can be passed wherever a composable
 * content lambda is expected.
 */
internal class AgentIconOption(
    private val iconOptions: List<ImageVector>,
    private val index: Int,
    private val emojiValue: String,
    private val emojiState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            // An index outside the list, such as 5 with three icons, falls back to SmartToy;
            // reading emojiState.value here recomposes the tint when the selection changes.
            Icon(
                imageVector = iconOptions.getOrElse(index) { Icons.Outlined.SmartToy },
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (emojiValue == emojiState.value) IOSColors.blue else IOSColors.gray1
            )
        }
    }
}
