/*
 * Holds a connection test outcome: success flag, latency and error text.
 */
package `fun`.obdano.hanako.network

data class ConnectionTestResult(
    val success: Boolean,
    val latencyMs: Long = 0,
    val errorMessage: String = ""
)
