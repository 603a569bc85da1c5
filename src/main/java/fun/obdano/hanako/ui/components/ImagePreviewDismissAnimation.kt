/*
 * Closes an image preview: a shared progress value eases to zero over 200 ms, then the dismiss
 * callback fires.
 */
package `fun`.obdano.hanako.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal class ImagePreviewDismissAnimation(
    private val animProgress: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
) {
    suspend fun dismiss() {
        animProgress.animateTo(
            targetValue = 0f,
            animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        )
        // Reached only when animateTo completes; a cancelled animation throws and skips it.
        onDismiss()
    }
}
