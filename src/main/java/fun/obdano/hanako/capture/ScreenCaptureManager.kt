package `fun`.obdano.hanako.capture

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.Settings
import `fun`.obdano.hanako.data.ScreenCaptureMethod
import `fun`.obdano.hanako.debug.AppDebugLogStore
import `fun`.obdano.hanako.overlay.OverlayLaunchMode
import `fun`.obdano.hanako.overlay.OverlayService

/**
 * Starts the overlay with the chosen capture method and hands out the latest screen bitmap:
 * MediaProjection through [ScreenCapturePermissionActivity] and [ScreenCaptureService], or a
 * shell `screencap` through Shizuku.
 */
object ScreenCaptureManager {
    private const val TAG = "HanakoCapture"
    internal const val EXTRA_LAUNCH_MODE = "launch_mode"

    /** Latest frame of the running MediaProjection session; null while none runs. */
    @Volatile
    var latestFrame: Bitmap? = null
        internal set

    fun requestStart(context: Context, method: ScreenCaptureMethod, launchMode: OverlayLaunchMode): ScreenCaptureStartResult {
        if (!Settings.canDrawOverlays(context)) {
            return ScreenCaptureStartResult.UserActionRequired("请先授予悬浮窗权限")
        }
        return when (method) {
            ScreenCaptureMethod.MEDIA_PROJECTION -> {
                context.startActivity(
                    Intent(context, ScreenCapturePermissionActivity::class.java)
                        .putExtra(EXTRA_LAUNCH_MODE, launchMode.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                ScreenCaptureStartResult.Started
            }
            ScreenCaptureMethod.SHIZUKU_ADB -> if (ShizukuUserServiceClient.isAvailable) {
                OverlayService.start(context, launchMode)
                ScreenCaptureStartResult.Started
            } else {
                ScreenCaptureStartResult.Failed("Shizuku 未运行或未授权")
            }
        }
    }

    suspend fun captureLatestBitmap(context: Context, method: ScreenCaptureMethod): Bitmap? = when (method) {
        ScreenCaptureMethod.MEDIA_PROJECTION -> latestFrame?.let { it.copy(Bitmap.Config.ARGB_8888, false) }
        ScreenCaptureMethod.SHIZUKU_ADB -> try {
            val png = SurfaceControlScreencap.capturePng()
            BitmapFactory.decodeByteArray(png, 0, png.size)
        } catch (e: Exception) {
            AppDebugLogStore.e(TAG, "screencap failed: ${e.message}", e)
            null
        }
    }
}
