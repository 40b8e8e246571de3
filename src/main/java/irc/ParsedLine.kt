/*
 * Turns raw IRC lines into a prefix, a command and parameters, and pulls nicks out of prefixes.
 * ircDebug prints diagnostics tagged with a server id.
 */
package irc

/**
 * One line of the IRC protocol (RFC 1459, 2.3.1): an optional prefix, the command (a word or a
 * three-digit numeric) and its parameters, the trailing one with its spaces.
 */
data class ParsedLine(val prefix: String?, val command: String, val params: List<String>) {
    companion object {
        /** Parses [line], which carries no CRLF: `[:prefix ]command [params] [:trailing]`. */
        fun parse(line: String): ParsedLine {
            // For ":bob!b@h PRIVMSG #c :hi", prefix is bob!b@h and rest is "PRIVMSG #c :hi". A
            // prefix with no space after it leaves rest empty.
            val prefix = if (line.startsWith(":")) line.substring(1).substringBefore(' ') else null
            val rest = if (prefix != null) line.substringAfter(' ', "") else line
            // The first parameter that starts with ':' is the last, and runs to the end of the line.
            val trailingAt = rest.indexOf(" :")
            // Empty words left by repeated spaces are dropped. An empty line gives command "" and
            // no parameters.
            val words = (if (trailingAt >= 0) rest.substring(0, trailingAt) else rest).split(' ').filter { it.isNotEmpty() }
            // "PING :" yields one empty trailing parameter rather than none.
            val trailing = if (trailingAt >= 0) listOf(rest.substring(trailingAt + 2)) else emptyList()
            return ParsedLine(prefix, words.firstOrNull() ?: "", words.drop(1) + trailing)
        }
    }
}

/** The nick of a `nick!user@host` prefix; null for null or a server's name, which has no '!'. */
fun nickFromPrefix(prefix: String?): String? = prefix?.takeIf { '!' in it }?.substringBefore('!')

fun ircDebug(serverId: String, message: String) {
    println("[irc-debug] [$serverId] $message")
}
