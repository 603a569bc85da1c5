/*
 * Runs one check-in request and writes the result into the caller's Compose states, so
 * CheckInButtonContent and other readers update. A toast reports every outcome.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.network.PointsApi

/**
 * Because it shows Toasts and sets Compose states, call it from a coroutine on the main thread.
 */
suspend fun performCheckIn(
    pointsApi: PointsApi,
    token: String,
    isLoading: MutableState<Boolean>,
    onPointsUpdated: (Int) -> Unit,
    context: Context,
    lastEarnedPoints: MutableState<Int>,
    totalPoints: MutableState<Int>,
    checkedToday: MutableState<Boolean>,
    consecutiveDays: MutableState<Int>,
    monthCheckIns: MutableState<Int>
) {
    isLoading.value = true
    val result = pointsApi.checkIn(token)
    result.onSuccess { response ->
        if (response.code == 0 && response.data != null) {
            lastEarnedPoints.value = response.data.pointsEarned
            totalPoints.value = response.data.totalPoints
            checkedToday.value = true
            consecutiveDays.value = response.data.consecutiveDays
            // The month count is increased on the device, not read from the response, so 5 becomes
            // 6.
            monthCheckIns.value += 1
            onPointsUpdated(response.data.totalPoints)
            Toast.makeText(context, "签到成功！获得 ${response.data.pointsEarned} 积分", Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
        }
    }.onFailure { e ->
        Toast.makeText(context, "签到失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
    // Runs after the success and failure branches alike, switching the button back from the
    // spinner.
    isLoading.value = false
}
