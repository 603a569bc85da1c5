/*
 * Animates the pager to the page of a one-based week number, so week 5 becomes page index 4.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.pager.PagerState

/**
 * 滚动到周次操作
 * 跳转到指定周次页面
 */
internal class ScrollToWeekAction(
    private val pagerState: PagerState,
    private val newWeek: Int
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(newWeek - 1)
    }
}
