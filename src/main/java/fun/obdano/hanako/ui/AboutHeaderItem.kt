/*
 * Draws a centered header for one lazy list entry: a white circular icon surface, then a bold name
 * line and a muted slogan line, stacked over a vertical gradient. The three state holders come
 * from the caller, so whoever owns them controls what is shown. The name and slogan are read here,
 * while the icon holder is handed on to AppIconContent.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header item of the about list: app icon, name and slogan on a gradient background.
class AboutHeaderItem(
    private val appIconState: MutableState<String>,
    private val appNameState: MutableState<String>,
    private val appSloganState: MutableState<String>
) {

    /**
     * The list item calls invoke with its scope. Reading each state's value during composition makes changes to
     * name or slogan recompose this item.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The gradient fades from the blue at 8% opacity, through 2%, into the theme surface
        // colour, so the header's bottom edge blends into the list. The background is applied
        // before the padding, so the tint also covers the 32dp top and 24dp bottom padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF007AFF).copy(alpha = 0.08f),
                            Color(0xFF007AFF).copy(alpha = 0.02f),
                            MaterialTheme.colorScheme.surface
                        )
                    )
                )
                .padding(top = 32.dp, bottom = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The shadow is applied after the size, so it follows the 88dp circle. Using
                // CircleShape for both the shadow and the Surface keeps the shadow and the surface
                // on the same outline.
                Surface(
                    modifier = Modifier
                        .size(88.dp)
                        .shadow(8.dp, CircleShape),
                    shape = CircleShape,
                    color = Color.White
                ) {
                    // The holder itself is passed rather than its value, so AppIconContent decides
                    // when to read it.
                    AppIconContent(appIconState)
                }

                Spacer(modifier = Modifier.height(16.dp))

                // No line limit is set, so a long name wraps and makes the header taller.
                Text(
                    text = appNameState.value,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(4.dp))

                // onSurfaceVariant gives the slogan lower contrast than the name, which keeps the
                // default text colour.
                Text(
                    text = appSloganState.value,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
