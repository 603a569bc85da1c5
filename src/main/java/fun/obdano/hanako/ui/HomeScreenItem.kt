/*
 * Builds the home hero item for a lazy list. It reads the capture method and processing route from
 * settings and passes the overlay callbacks unchanged to HeroSection. The start action requests
 * screen capture and reports any outcome other than a successful start in a toast.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import `fun`.obdano.hanako.capture.ScreenCaptureManager
import `fun`.obdano.hanako.capture.ScreenCaptureStartResult
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.ProcessingRoute
import `fun`.obdano.hanako.overlay.OverlayLaunchMode
import `fun`.obdano.hanako.ui.components.HeroSection

internal class HomeScreenItem(
    private val overlayEnabled: Boolean,
    private val hasOverlayPermission: Boolean,
    private val settings: AppSettings,
    private val onSelectRoute: (ProcessingRoute) -> Unit,
    private val onOpenOverlayPermission: () -> Unit,
    private val onToggleOverlay: (Boolean) -> Unit,
    private val context: Context,
) {

    @Composable
    fun LazyItemScope.invoke() {
        val screenCaptureMethod = settings.screenCaptureMethod
        val processingRoute = settings.processingRoute
        // Keyed on context and settings, so a new settings object yields a start action that uses
        // its capture method.
        val onStart = remember(context, settings) {
            { requestCapture(context, settings) }
        }
        HeroSection(overlayEnabled, hasOverlayPermission, screenCaptureMethod, processingRoute, onSelectRoute, onOpenOverlayPermission, onToggleOverlay, onStart)
    }

    private fun requestCapture(context: Context, settings: AppSettings) {
        // The launch mode is always AUTO here; only the capture method varies, and it comes from
        // settings.
        val result = ScreenCaptureManager.requestStart(context, settings.screenCaptureMethod, OverlayLaunchMode.AUTO)
        // Started needs no feedback, while UserActionRequired and Failed both show their message
        // in a short toast so the user learns why capture did not begin.
        when (result) {
            ScreenCaptureStartResult.Started -> Unit

            is ScreenCaptureStartResult.UserActionRequired -> Toast.makeText(
                context,
                result.message,
                Toast.LENGTH_SHORT
            ).show()

            is ScreenCaptureStartResult.Failed -> Toast.makeText(
                context,
                result.message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
