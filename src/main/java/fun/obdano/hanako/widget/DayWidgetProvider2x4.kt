/*
 * Supplies the 2x4 day widget layout to the shared provider base.
 */
package `fun`.obdano.hanako.widget

import `fun`.obdano.hanako.R

class DayWidgetProvider2x4 : DayWidgetProviderBase() {
    override val layoutResId = R.layout.widget_day_2x4
}
