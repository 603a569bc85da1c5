/*
 * Animates the pager back one page, and does nothing when already on page 0.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.pager.PagerState

/**
 * 滚动到上一页
 */
suspend fun scrollToPreviousPage(pagerState: PagerState) {
    if (pagerState.currentPage > 0) {
        pagerState.animateScrollToPage(pagerState.currentPage - 1)
    }
}
