package `fun`.obdano.hanako.overlay

import android.graphics.Bitmap

import `fun`.obdano.hanako.capture.ScreenCaptureManager

/** Captures the latest screen bitmap using the configured capture method. */
internal class LatestBitmapCapture(
    private val viewModel: OverlayViewModel,
) {
    /**
     * The capture method is read from the current settings on every call. A null result means no
     * bitmap was available.
     */
    suspend operator fun invoke(): Bitmap? {
        return ScreenCaptureManager.captureLatestBitmap(
            context = viewModel.appContext,
            method = viewModel._uiState.value.settings.screenCaptureMethod,
        )
    }
}
