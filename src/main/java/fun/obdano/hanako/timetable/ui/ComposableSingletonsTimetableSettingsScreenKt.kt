package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import compose.icons.FeatherIcons
import compose.icons.feathericons.Info

object `ComposableSingletons$TimetableSettingsScreenKt` {
    /**
     * This needs a ColumnScope receiver, so it can only be invoked inside a Column. Color takes
     * ARGB, so the leading FF makes the icon tint opaque.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        SettingsItem(
            icon = FeatherIcons.Info,
            iconColor = Color(0xFFFF3B30),
            title = "关于我们",
            showArrow = true,
            onClick = {}
        )
    }
}
