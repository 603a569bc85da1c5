/*
 * Turns gestures on an image preview into actions: a single tap eases the shared progress value to
 * zero in 110 ms and then dismisses, a double tap toggles a 2x zoom, and a long press gives haptic
 * feedback and opens a sheet. Calling the handler from a pointer input block suspends while it
 * listens for gestures. The animations run in coroutines launched on the given scope because the
 * tap callbacks are not suspending.
 */
package `fun`.obdano.hanako.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImagePreviewTapHandler(
    private val scope: CoroutineScope,
    private val doubleTapScale: Animatable<Float, AnimationVector1D>,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val haptic: HapticFeedback,
    private val showSheet: MutableState<Boolean>,
    private val animProgress: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.detectTapGestures(
            onTap = {
                scope.launch {
                    // If this animation is cancelled, it throws here, so onDismiss below is
                    // skipped.
                    animProgress.animateTo(targetValue = 0f, animationSpec = tween(110, easing = FastOutSlowInEasing))
                    onDismiss()
                }
            },
            onDoubleTap = {
                scope.launch {
                    // Toggle between zoomed-in and the original size; zooming out also resets pan and pinch
                    if (doubleTapScale.value > 1.05f) {
                        // Any scale up to 1.05 counts as not zoomed, so a value such as 1.02 zooms
                        // in to 2 on the next double tap.
                        doubleTapScale.animateTo(targetValue = 1f, animationSpec = tween(200, easing = FastOutSlowInEasing))
                        // These reset only after the zoom-out animation finishes, so a cancelled
                        // zoom-out leaves them unchanged.
                        scaleState.floatValue = 1f
                        offsetXState.floatValue = 0f
                        offsetYState.floatValue = 0f
                    } else doubleTapScale.animateTo(targetValue = 2f, animationSpec = tween(200, easing = FastOutSlowInEasing))
                }
            },
            onLongPress = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                showSheet.value = true
            },
        )
    }
}
