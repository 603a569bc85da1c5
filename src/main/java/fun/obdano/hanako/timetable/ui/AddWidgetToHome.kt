/*
 * Asks the launcher to pin a widget for the given provider class, and shows a toast asking the
 * user to add it by hand when the launcher cannot pin.
 */
package `fun`.obdano.hanako.timetable.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.widget.Toast

/** 请求桌面固定（添加）指定尺寸的小组件；桌面不支持时提示手动添加。 */
fun addWidgetToHome(context: Context, provider: Class<out AppWidgetProvider>) {
    val manager = AppWidgetManager.getInstance(context)
    // requestPinAppWidget exists only from API 26, so the version check has to come first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported) {
        manager.requestPinAppWidget(ComponentName(context, provider), null, null)
    } else {
        Toast.makeText(context, "当前桌面不支持，请在桌面长按手动添加小组件", Toast.LENGTH_SHORT).show()
    }
}
