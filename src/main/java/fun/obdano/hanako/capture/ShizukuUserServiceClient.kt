package `fun`.obdano.hanako.capture

/** The user service that Shizuku runs as the shell user: runs a command and returns its stdout. */
interface ShellUserService {
    fun exec(command: Array<String>): ByteArray
}

/**
 * Holds the connection to the Shizuku user service. Shizuku hands the bound service over through
 * [onServiceConnected]; [acquire] fails while none is connected (Shizuku not running or not granted).
 */
object ShizukuUserServiceClient {
    @Volatile
    private var service: ShellUserService? = null

    val isAvailable: Boolean get() = service != null

    fun onServiceConnected(service: ShellUserService?) {
        this.service = service
    }

    fun acquire(): ShellUserService =
        service ?: throw IllegalStateException("Shizuku 未运行或未授权，请先在 Shizuku 中授权本应用")
}
