/*
 * Lays out the timetable screen as a column holding a header with week and menu controls, a day
 * selector bar, and a horizontal pager of week pages. Almost all screen state is passed in as
 * State or MutableState holders, so the header's menu toggles, the day bar and the pages write
 * into the same holders the caller keeps. Week navigation from the header goes through the shared
 * PagerState in coroutines launched on the given scope. The week shown in the header and day bar
 * comes from displayedWeek, which this body only reads.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.ViewMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按钮栏 + 日期栏 + 课表 Pager 主体。
 */
@Composable
internal fun TimetableScreenBody(
    padding: PaddingValues,
    backgroundUri: String?,
    currentWeek: Int,
    currentSemester: Semester,
    totalWeeks: Int,
    scope: CoroutineScope,
    pagerState: PagerState,
    fileImportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    authRepository: AuthRepository?,
    context: Context,
    timetableData: TimetableData,
    onNavigateToSchoolSelect: () -> Unit,
    displayedWeek: State<Int>,
    selectedDay: MutableState<Int>,
    onNavigateToCourseEdit: (Course?) -> Unit,
    showImportMenu: MutableState<Boolean>,
    showShareCodeDialog: MutableState<Boolean>,
    shareCode: MutableState<String>,
    showShareTimetableDialog: MutableState<Boolean>,
    showShareMenu: MutableState<Boolean>,
    showBottomSheet: MutableState<Boolean>,
    viewMode: MutableState<ViewMode>,
    detailCourse: MutableState<Course?>,
    showCourseDetailSheet: MutableState<Boolean>,
    editingCourse: MutableState<Course?>,
    isNewCourse: MutableState<Boolean>,
    showCourseEditSheet: MutableState<Boolean>
) {
    // Fills the space left after the padding passed in, so the content does not sit under whatever
    // that padding reserves.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopStart
    ) {
        // Paints white only when backgroundUri is null or empty, and stays transparent otherwise
        // so a background drawn behind shows through. The header gets the same test as
        // hasBackground.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(if (backgroundUri.isNullOrEmpty()) Color.White else Color.Transparent),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            WakeUpHeader(
                displayedWeek = displayedWeek.value,
                currentWeek = currentWeek,
                selectedDay = selectedDay.value,
                currentSemester = currentSemester,
                totalWeeks = totalWeeks,
                onPreviousWeek = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                onNextWeek = { scope.launch { pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(totalWeeks - 1)) } },
                onAddCourse = { onNavigateToCourseEdit(null) },
                onImportWakeupPro = { showImportMenu.value = false; fileImportLauncher.launch("*/*") },
                onImportShareCode = { showImportMenu.value = false; showShareCodeDialog.value = true },
                onShareNow = {
                    showShareMenu.value = false
                    // Creates an online share code; its dialog opens on success and failures toast.
                    scope.launch { shareTimetable(authRepository, context, timetableData, currentSemester, shareCode, showShareTimetableDialog) }
                },
                onShowSettings = { showBottomSheet.value = true },
                showShareMenu = showShareMenu.value,
                onToggleShareMenu = { showShareMenu.value = !showShareMenu.value },
                onDismissShareMenu = { showShareMenu.value = false },
                showImportMenu = showImportMenu.value,
                onToggleImportMenu = { showImportMenu.value = !showImportMenu.value },
                onDismissImportMenu = { showImportMenu.value = false },
                onSwitchSchool = onNavigateToSchoolSelect,
                hasBackground = !backgroundUri.isNullOrEmpty()
            )
            // Tapping a day writes selectedDay, which the header above and every pager page also
            // read. Weekend days appear according to the settings' showWeekend flag.
            WakeUpDaySelectorBar(
                selectedDay = selectedDay.value,
                onDaySelected = { selectedDay.value = it },
                showWeekend = timetableData.settings.showWeekend,
                displayedWeek = displayedWeek.value,
                semester = currentSemester,
                appearance = timetableData.appearance
            )
            // beyondViewportPageCount = 1 also composes the page on each side of the visible one,
            // so a neighbouring week is already laid out when a swipe starts. key = { it } keys
            // each page by its index. Pages receive the MutableState holders themselves rather
            // than their values, so a tap on a page can change viewMode, selectedDay, or the
            // course detail and edit sheet state that the caller also holds.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { it },
                pageContent = { page ->
                    TimetableScreenPages(
                        page = page,
                        timetableData = timetableData,
                        currentSemester = currentSemester,
                        viewMode = viewMode,
                        selectedDay = selectedDay,
                        detailCourse = detailCourse,
                        showCourseDetailSheet = showCourseDetailSheet,
                        editingCourse = editingCourse,
                        isNewCourse = isNewCourse,
                        showCourseEditSheet = showCourseEditSheet
                    )
                }
            )
        }
    }
}
