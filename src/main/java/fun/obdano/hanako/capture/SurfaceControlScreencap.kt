/*
 * Produces a PNG screenshot of the default display. A one-time init looks up
 * SurfaceControl.screenshot by reflection, trying the four-argument signature and then the
 * three-argument one. capturePng reads the real display size, calls that method and compresses the
 * Bitmap it returns. If no method was found, the call throws, or no Bitmap comes back, it runs
 * screencap through the Shizuku user service on the IO dispatcher instead.
 */
package `fun`.obdano.hanako.capture

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.WindowManager
import `fun`.obdano.hanako.HanakoApplication
import java.io.ByteArrayOutputStream
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SurfaceControlScreencap : BinaryScreencap {

    /**
     * Set only in init; stays null when the lookup fails, which sends every capture to the
     * fallback.
     */
    private var surfaceControlClass: Class<*>? = null
    private var screenshotMethod: Method? = null

    init {
        // 尝试获取 SurfaceControl.screenshot 方法
        try {
            surfaceControlClass = Class.forName("android.view.SurfaceControl")
            // 先尝试带 boolean 参数的签名
            screenshotMethod = surfaceControlClass?.getDeclaredMethod(
                "screenshot",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType
            )
            // The method is not public API, so access must be forced before invoke.
            screenshotMethod?.isAccessible = true
        } catch (e: Exception) {
            // 再尝试只有三个 int 参数的签名
            try {
                screenshotMethod = surfaceControlClass?.getDeclaredMethod(
                    "screenshot",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                )
                screenshotMethod?.isAccessible = true
            } catch (e2: Exception) {
                // 全部失败时忽略
            }
        }
    }

    override suspend fun capturePng(): ByteArray {
        val context = HanakoApplication.context
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val metrics = DisplayMetrics()
        // Real metrics give the full panel size, not the area left after system decorations.
        windowManager.defaultDisplay.getRealMetrics(metrics)

        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val density = metrics.densityDpi

        // Exceptions from compression also land in the fallback.
        return try {
            val bitmap = captureWithSurfaceControl(width, height, density)
            if (bitmap != null) {
                // 压缩为 PNG 字节数组
                bitmapToPng(bitmap)
            } else {
                // screenshot 不可用时回退到命令行截图
                fallbackCapture()
            }
        } catch (e: Exception) {
            // 失败时回退到命令行截图
            fallbackCapture()
        }
    }

    /**
     * A four-argument call on the three-argument method throws, so the second attempt covers that
     * case; null means no usable Bitmap.
     */
    private fun captureWithSurfaceControl(width: Int, height: Int, density: Int): Bitmap? {
        return try {
            // 先按四个参数调用
            screenshotMethod?.invoke(null, width, height, density, false) as? Bitmap
        } catch (e: Exception) {
            try {
                // 失败后按三个参数调用
                screenshotMethod?.invoke(null, width, height, density) as? Bitmap
            } catch (e2: Exception) {
                null
            }
        }
    }

    private suspend fun fallbackCapture(): ByteArray {
        return withContext(Dispatchers.IO) {
            val service = ShizukuUserServiceClient.acquire()
            // Returns whatever exec yields for the shell command, unprocessed.
            service.exec(arrayOf("sh", "-c", "screencap -p"))
        }
    }

    private fun bitmapToPng(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        return output.toByteArray()
    }
}
