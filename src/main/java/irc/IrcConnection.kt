/*
 * Drives one server socket on an IO coroutine. connect() opens the socket, sends NICK and USER,
 * starts a RegistrationFallback child, then reads lines until the socket ends. Each line is
 * parsed, PING and the end-of-MOTD numerics are handled here, and every line is then passed to
 * onLine. runPostRegistration can be called by the reader and by the fallback, which is what
 * registeredHandled is there to sort out. send() is used by all of them and by outside callers,
 * with writes serialized on the writer.
 */
package irc

import data.ServerConfig
import java.io.IOException
import java.io.Writer
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One plain TCP connection to an IRC server: it registers as [ServerConfig.nick], answers PING,
 * runs perform and rejoin once registered, and hands every line it reads to [onLine]. Its state
 * goes to [onStatus]: connecting, connected, disconnected, or an error's message.
 */
class IrcConnection(
    val config: ServerConfig,
    private val scope: CoroutineScope,
    private val onLine: (ParsedLine) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /** Set once 376 or 422 has been handled, so that RegistrationFallback leaves it alone. */
    @Volatile
    var registeredHandled = false
        private set

    /**
     * Volatile because disconnect() and send() read these fields from threads other than the
     * reader's.
     */
    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var writer: Writer? = null
    private var job: Job? = null

    /** Returns at once; connecting and reading run in the scope on Dispatchers.IO. */
    fun connect() {
        job = scope.launch(Dispatchers.IO) {
            onStatus("connecting")
            try {
                Socket(config.host, config.port).use { s ->
                    socket = s
                    // disconnect() may have come while the socket was opening.
                    ensureActive()
                    writer = s.getOutputStream().bufferedWriter()
                    onStatus("connected")
                    send("NICK ${config.nick}")
                    send("USER ${config.nick} 0 * :${config.nick}")
                    // This is a child of the reading coroutine, so the finally block below cancels
                    // it however the connection ends.
                    launch { RegistrationFallback(this@IrcConnection).run() }
                    // forEachLine returns when the server closes the stream, and throws once
                    // disconnect() closes the socket.
                    s.getInputStream().bufferedReader().forEachLine { raw ->
                        val line = ParsedLine.parse(raw)
                        when (line.command) {
                            "PING" -> send("PONG :${line.params.firstOrNull() ?: ""}")
                            "376", "422" -> if (!registeredHandled) {
                                registeredHandled = true
                                runPostRegistration()
                            }
                        }
                        onLine(line)
                    }
                }
                // Reached only when the server ends the stream without an error.
                onStatus("disconnected")
            } catch (e: Exception) {
                // After disconnect() the closed socket's error is no news: the status says so already.
                if (isActive) onStatus(e.message ?: e.toString())
            } finally {
                // Cancels the fallback and any other children, whether the connection ended
                // normally, failed or was cancelled.
                coroutineContext.cancelChildren()
            }
        }
    }

    /** Perform, then rejoin. */
    fun runPostRegistration() {
        config.onConnectCommands.forEach { send(it) }
        config.channels.forEach { send("JOIN $it") }
    }

    /** Writes [raw] as one line; callers on several threads take turns. */
    fun send(raw: String) {
        // Before the socket is open, or after opening it failed, lines are dropped without notice.
        val w = writer ?: return
        try {
            // Locking on the writer keeps each line's write and flush together when the reader's
            // PONG overlaps with callers' sends.
            synchronized(w) {
                w.write("$raw\r\n")
                w.flush()
            }
        } catch (e: IOException) {
            // A failed write is only logged, and the exception goes no further.
            ircDebug(config.id, "send failed: ${e.message}")
        }
    }

    /**
     * The text goes after ':' as the trailing parameter, so its spaces are kept.
     */
    fun sendMessage(target: String, text: String) = send("PRIVMSG $target :$text")

    fun disconnect() {
        // QUIT is sent first, while the writer is still open. Cancelling and closing then make
        // forEachLine throw, and because isActive is then false, that error is kept out of the
        // status.
        send("QUIT")
        job?.cancel()
        socket?.close()
        onStatus("disconnected")
    }
}
