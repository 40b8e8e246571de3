package irc

import kotlinx.coroutines.delay

/**
 * Registration fallback for a single connection: if neither 376 nor 422
 * has been handled within 8 seconds of connecting, run post-registration
 * (perform + rejoin) anyway.
 */
internal class RegistrationFallback(private val connection: IrcConnection) {

    suspend fun run() {
        delay(8_000)
        // Perform and rejoin run here only if neither 376 nor 422 was handled during the wait.
        if (!connection.registeredHandled) {
            ircDebug(connection.config.id, "no 376/422 within 8s of connecting - running perform+rejoin anyway (fallback)")
            connection.runPostRegistration()
        }
    }
}
