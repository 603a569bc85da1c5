/*
 * Each alarm redraws every placed day widget and then re-arms the schedule. updateAll alone skips
 * the schedule when no widget is placed.
 */
package `fun`.obdano.hanako.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** WidgetUpdateScheduler 的闹钟（每节课结束、午夜）到点后刷新小组件，并安排新一天的闹钟。 */
class WidgetUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DayWidgetProviderBase.updateAll(context)
        WidgetUpdateScheduler.schedule(context)
    }
}
