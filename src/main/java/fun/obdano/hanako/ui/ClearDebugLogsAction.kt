/*
 * Wraps the view model's debug-log clearing as a plain no-argument function.
 */
package `fun`.obdano.hanako.ui

internal class ClearDebugLogsAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearDebugLogs()
    }
}
