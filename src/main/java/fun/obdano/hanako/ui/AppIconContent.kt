/*
 * Draws the app icon from the appIcon state. A non-empty string is loaded as a remote image
 * through Coil and cropped to a circle. An empty string falls back to the built-in Android vector
 * icon on a lightly tinted box. Both branches fill the parent, so the caller's modifier sets the
 * size. Because it reads appIcon.value, the view recomposes when loadAboutScreenData sets the
 * icon.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import `fun`.obdano.hanako.R

@Composable
fun AppIconContent(appIcon: MutableState<String>) {
    // Only the empty string picks the fallback. Any other string goes to AsyncImage, even one that
    // fails to load, and then the error painter shows the launcher foreground drawable.
    if (appIcon.value.isNotEmpty()) {
        AsyncImage(
            model = appIcon.value,
            contentDescription = "应用图标",
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape),
            placeholder = painterResource(id = R.drawable.ic_launcher_foreground),
            error = painterResource(id = R.drawable.ic_launcher_foreground)
        )
    } else {
        // The background uses the icon's tint color at 10% alpha and is not clipped, so the
        // fallback stays rectangular.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Color(0xFF007AFF).copy(alpha = 0.1f)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon stays 44dp and centered whatever size the box has.
            Icon(
                imageVector = Icons.Default.Android,
                contentDescription = "应用图标",
                modifier = Modifier.size(44.dp),
                tint = Color(0xFF007AFF)
            )
        }
    }
}
