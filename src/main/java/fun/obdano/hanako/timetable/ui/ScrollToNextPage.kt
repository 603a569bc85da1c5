/*
 * Animates the pager forward one page, and does nothing once on the last week's page (totalWeeks -
 * 1).
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.pager.PagerState

/**
 * 滚动到下一页
 */
suspend fun scrollToNextPage(pagerState: PagerState, totalWeeks: Int) {
    if (pagerState.currentPage < totalWeeks - 1) {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
