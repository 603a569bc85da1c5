package `fun`.obdano.hanako.overlay

import android.graphics.Bitmap

import `fun`.obdano.hanako.capture.ScreenCaptureManager

/** Captures the latest full-screen bitmap using the configured capture method. */
internal class FullScreenCapture(
    private val viewModel: OverlayViewModel,
) {
    /**
     * Reads the capture method from the current settings at call time. Returns null when no bitmap
     * is captured.
     */
    suspend operator fun invoke(): Bitmap? {
        return ScreenCaptureManager.captureLatestBitmap(
            context = viewModel.appContext,
            method = viewModel._uiState.value.settings.screenCaptureMethod,
        )
    }
}
