/*
 * Checks ParsedLine.parse and nickFromPrefix on literal lines, with no socket or manager involved.
 */
package irc

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class ParsedLineTest {
    @Test
    fun `parses prefix, numerics and trailing parameters, and nicks from prefixes`() {
        assertEquals(ParsedLine("bob!b@h", "PRIVMSG", listOf("#c", "hi :) there")), ParsedLine.parse(":bob!b@h PRIVMSG #c :hi :) there"))
        // Middle parameters are split on spaces, and the trailing one keeps its spaces and its @
        // and + marks.
        assertEquals(ParsedLine("srv", "353", listOf("me", "=", "#c", "@op +v plain")), ParsedLine.parse(":srv 353 me = #c :@op +v plain"))
        assertEquals(ParsedLine(null, "MODE", listOf("#c", "+o", "bob")), ParsedLine.parse("MODE #c +o bob"))
        // An empty trailing parameter is kept as one empty string.
        assertEquals(ParsedLine(null, "PING", listOf("")), ParsedLine.parse("PING :"))
        assertEquals("bob", nickFromPrefix("bob!b@h"))
        assertNull(nickFromPrefix("irc.example.net"))
        assertNull(nickFromPrefix(null))
    }
}
