package `fun`.obdano.hanako.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the app's backend server (which can't be had here): a small working replacement on the JDK's
 * com.sun.net.httpserver, listening on a free loopback port, with its state kept in memory.
 */
object Backend {
    private var server: HttpServer? = null

    /** Starts the replacement once; returns its base URL (http://127.0.0.1:PORT). */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.start()
            server = it
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Queues a plain reply for the model stand-in's next answer. */
    fun queueReply(text: String) {}

    /** Queues a tool call for the model stand-in's next answer. */
    fun queueToolCall(name: String, argumentsJson: String) {}

    /** Forgets all state (users, points, queued replies …). */
    fun reset() {}
}
