/*
 * Stand-in for the device screen, which is not rebuilt here. It plays the two sources that the
 * capture code reads: the Shizuku shell user service (its `screencap -p` returns the PNG of the
 * image file the run names) and the MediaProjection mirror (its latest frame is that image).
 */
package `fun`.obdano.hanako.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import `fun`.obdano.hanako.capture.ScreenCaptureManager
import `fun`.obdano.hanako.capture.ShellUserService
import `fun`.obdano.hanako.capture.ShizukuUserServiceClient
import java.io.ByteArrayOutputStream
import java.io.File

object ScreenStandIn {
    /** Shows [imageFile] (PNG or JPEG) as the screen for both capture methods. */
    fun show(imageFile: File) {
        val screen = BitmapFactory.decodeFile(imageFile.path) ?: error("not an image: $imageFile")
        ShizukuUserServiceClient.onServiceConnected(object : ShellUserService {
            override fun exec(command: Array<String>): ByteArray {
                // Any other command throws IllegalStateException here, where a shell would run it,
                // and every call returns the same fixed image.
                check(command.last() == "screencap -p") { "unsupported command: ${command.joinToString(" ")}" }
                return ByteArrayOutputStream().also { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            }
        })
        ScreenCaptureManager.latestFrame = screen
    }

    fun hide() {
        ShizukuUserServiceClient.onServiceConnected(null)
        ScreenCaptureManager.latestFrame = null
    }
}
