/*
 * Tests ConnectionManager end to end against FakeServer, a real loopback socket that the test
 * reads and writes as IRC lines. Each test uses its own server id, so buffers, statuses and
 * history files do not mix. Before each test the manager is initialised over the shared temp
 * directory, and after it everything is disconnected. Buffers are updated by coroutines, so checks
 * poll with eventually. FakeServer reads block until the client writes or the socket timeout
 * expires.
 */
package irc

import data.BufferKey
import data.IrcMessage
import data.MessageHistoryRepository
import data.MessageKind
import data.ServerConfig
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A fake IRC server on 127.0.0.1 that the test drives line by line. */
private class FakeServer(id: String, channels: List<String> = emptyList(), perform: List<String> = emptyList()) {
    /**
     * Port 0 picks a free port, and a backlog of 1 is enough for the single client.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    init {
        // Property initialisers and init blocks run in source order, so connect() starts before
        // the accept below, which gives accept a client to return.
        ConnectionManager.connect(ServerConfig(id, "127.0.0.1", server.localPort, "me", channels, perform))
    }
    /**
     * The 15 s read timeout makes a missing line fail the test instead of hanging it.
     */
    private val socket = server.accept().apply { soTimeout = 15_000 }
    private val reader = socket.getInputStream().bufferedReader()
    private val writer = socket.getOutputStream().bufferedWriter()

    fun read(): String = reader.readLine()
    fun send(line: String) = writer.run { write("$line\r\n"); flush() }

    /** Takes NICK and USER and ends the MOTD. */
    fun register() = apply { read(); read(); send(":srv 376 me :End of MOTD") }
}

private fun eventually(check: () -> Boolean) {
    // Polls every 20 ms for up to 5 s, then fails with "timed out".
    val end = System.currentTimeMillis() + 5_000
    while (!check()) {
        assertTrue(System.currentTimeMillis() < end, "timed out")
        Thread.sleep(20)
    }
}

/**
 * Renders each message as "KIND sender: text", with a null sender printed as null.
 */
private fun messages(key: BufferKey) =
    ConnectionManager.buffers.value[key]?.messages.orEmpty().map { "${it.kind} ${it.sender}: ${it.rawText}" }

private fun users(key: BufferKey) = ConnectionManager.buffers.value[key]?.users.orEmpty()
    .joinToString(" ") { (if (it.isOp) "@" else if (it.isVoice) "+" else "") + it.nick }

class ConnectionManagerTest {
    companion object {
        /**
         * Static, so one temp directory serves every test in the class, and history saved in one
         * test stays on disk for the others.
         */
        @TempDir
        lateinit var dir: File
    }

    @BeforeEach
    fun setUp() = ConnectionManager.init(dir)

    @AfterEach
    fun tearDown() = ConnectionManager.disconnectAll()

    @Test
    fun `registers, answers PING, then performs and joins after 376`() {
        val fake = FakeServer("reg", listOf("#a"), listOf("MODE me +i"))
        assertEquals("NICK me", fake.read())
        assertEquals("USER me 0 * :me", fake.read())
        fake.send("PING :token 1")
        assertEquals("PONG :token 1", fake.read())
        fake.send(":srv 376 me :End of MOTD")
        // The perform line goes out only after 376, and the JOIN for each channel follows it.
        assertEquals("MODE me +i", fake.read())
        assertEquals("JOIN #a", fake.read())
    }

    @Test
    fun `without 376 or 422 the fallback performs and joins after 8 s`() {
        val fake = FakeServer("fallback", listOf("#a"), listOf("MODE me +i"))
        fake.read(); fake.read()
        val start = System.currentTimeMillis()
        assertEquals("MODE me +i", fake.read())
        assertEquals("JOIN #a", fake.read())
        assertTrue(System.currentTimeMillis() - start > 7_000)
    }

    @Test
    fun `messages, actions and notices land in channel and query buffers`() {
        val announced = mutableListOf<String>()
        // Subscribed undispatched, so no query announcement can be emitted before collection
        // starts.
        val collector = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            ConnectionManager.newQueryBuffers.collect { announced += "${it.serverId}/${it.name}" }
        }
        val fake = FakeServer("msg").register()
        val channel = BufferKey("msg", "#c")
        val query = BufferKey("msg", "bob")
        // Each line waits for its message, which a coroutine adds.
        fun sendAndAwait(key: BufferKey, line: String, expected: String) {
            fake.send(line)
            eventually { messages(key).lastOrNull() == expected }
        }
        // The text keeps ":)" because only the first space-colon starts the trailing parameter.
        sendAndAwait(channel, ":bob!b@h PRIVMSG #c :hello :) there", "CHAT bob: hello :) there")
        sendAndAwait(channel, ":bob!b@h PRIVMSG #c :\u0001ACTION waves\u0001", "ACTION bob: waves")
        // A server prefix has no '!', so the whole prefix becomes the sender.
        sendAndAwait(channel, ":irc.example.net NOTICE #c :server says", "NOTICE irc.example.net: server says")
        // A PRIVMSG to our own nick lands in a query buffer named after the sender.
        sendAndAwait(query, ":bob!b@h PRIVMSG me :psst", "CHAT bob: psst")
        sendAndAwait(query, ":bob!b@h NOTICE me :psst again", "NOTICE bob: psst again")
        eventually { announced.isNotEmpty() }
        // The query buffer is announced exactly once, although two messages reached it, and the
        // channel is never announced.
        assertEquals(listOf("msg/bob"), announced)
        // A burst is kept in the order it came.
        val burst = BufferKey("msg", "#burst")
        (1..100).forEach { fake.send(":bob!b@h PRIVMSG #burst :$it") }
        eventually { messages(burst).size == 100 }
        assertEquals((1..100).map { "CHAT bob: $it" }, messages(burst))
        collector.cancel()
    }

    @Test
    fun `user list follows JOIN, NAMES, MODE, NICK, KICK, PART and QUIT, and the topic TOPIC`() {
        val fake = FakeServer("users").register()
        val key = BufferKey("users", "#c")
        fun sendAndAwait(line: String, expected: String) {
            fake.send(line)
            eventually { users(key) == expected }
        }
        sendAndAwait(":me!m@h JOIN #c", "me")
        // The first 353 replaces the list, dropping the "me" from the JOIN. The second 353 appends
        // to it, so "me" comes back at the end.
        sendAndAwait(":srv 353 me = #c :@op +voiced", "@op +voiced")
        sendAndAwait(":srv 353 me = #c :plain me", "@op +voiced plain me")
        // 366 closes the NAMES list, so the later 353 below starts a fresh list instead of
        // appending.
        fake.send(":srv 366 me #c :End of NAMES list")
        sendAndAwait(":op!o@h MODE #c +o plain", "@op +voiced @plain me")
        sendAndAwait(":plain!p@h NICK other", "@op +voiced @other me")
        sendAndAwait(":me!m@h NICK me2", "@op +voiced @other me2")
        // Changing our own nick also updates ownNicksFlow for this server id.
        assertEquals("me2", ConnectionManager.ownNicksFlow.value["users"])
        // KICK removes the kicked nick and leaves a KICK message whose target is that nick, which
        // the last line checks.
        sendAndAwait(":op!o@h KICK #c voiced :bye", "@op @other me2")
        sendAndAwait(":other!p@h PART #c", "@op me2")
        fake.send(":op!o@h TOPIC #c :the topic")
        eventually { ConnectionManager.buffers.value[key]?.topic == "the topic" }
        // QUIT names no channel, yet it removes op from this channel's list.
        sendAndAwait(":op!o@h QUIT :gone", "me2")
        // After 366, a new 353 replaces the list: "me2 late" rather than "me2 me2 late".
        sendAndAwait(":srv 353 me2 = #c :me2 late", "me2 late")
        eventually { "KICK op: voiced was kicked by op (bye)" in messages(key) }
        assertEquals("voiced", ConnectionManager.buffers.value[key]!!.messages.single { it.kind == MessageKind.KICK }.target)
    }

    @Test
    fun `sent messages, actions and raw lines reach the server, and statuses follow`() {
        val fake = FakeServer("send").register()
        // Waits for "connected", so the sends below find an open writer.
        eventually { ConnectionManager.statuses.value["send"] == "connected" }
        ConnectionManager.sendChannelMessage("send", "#c", "hi all")
        assertEquals("PRIVMSG #c :hi all", fake.read())
        ConnectionManager.sendChannelAction("send", "#c", "waves")
        assertEquals("PRIVMSG #c :\u0001ACTION waves\u0001", fake.read())
        ConnectionManager.sendRaw("send", "TOPIC #c")
        assertEquals("TOPIC #c", fake.read())
        val key = BufferKey("send", "#c")
        // Our own lines are stored with our nick as sender. They are compared as a set, so their
        // order is not checked.
        eventually { messages(key).toSet() == setOf("CHAT me: hi all", "ACTION me: waves") }
        ConnectionManager.disconnectAll()
        // disconnectAll sends QUIT, and the status must already read "disconnected" with no
        // waiting.
        assertEquals("QUIT", fake.read())
        assertEquals("disconnected", ConnectionManager.statuses.value["send"])
    }

    @Test
    fun `typed lines go to the current target, named with msg`() {
        val fake = FakeServer("cli").register()
        handleInput("cli", "no target yet")
        // With no target nothing is sent. A SYSTEM message with a null sender lands in the buffer
        // named after the server id.
        eventually { messages(BufferKey("cli", "cli")) == listOf("SYSTEM null: no target: name one with /msg NAME TEXT") }
        handleInput("cli", "/msg #c first")
        assertEquals("PRIVMSG #c :first", fake.read())
        handleInput("cli", "second")
        assertEquals("PRIVMSG #c :second", fake.read())
        handleInput("cli", "/me waves")
        assertEquals("PRIVMSG #c :\u0001ACTION waves\u0001", fake.read())
        // An unknown slash command goes out raw without the slash, so the server receives "join
        // #x" in lowercase.
        handleInput("cli", "/join #x")
        assertEquals("join #x", fake.read())
    }

    @Test
    fun `a message is saved, and the history keeps null sender, kick target and tabs`() {
        // The slash in #c/d tests the encoded file name, and the tab in the text tests that the
        // last field keeps it.
        val key = BufferKey("save", "#c/d")
        ConnectionManager.addSystemMessage("save", "#c/d", "a\tb")
        val repo = MessageHistoryRepository(dir)
        eventually { repo.loadMessages(key).map { it.rawText } == listOf("a\tb") }
        // The saved history equals the in-memory buffer, timestamps and kinds included.
        assertEquals(ConnectionManager.buffers.value[key]!!.messages, repo.loadMessages(key))
        // Both nullable fields are set here, sender op and target bob, and both must survive the
        // round trip.
        val kick = IrcMessage(1, MessageKind.KICK, "op", "bob was kicked", "bob")
        repo.saveMessages(key, listOf(kick))
        assertEquals(listOf(kick), repo.loadMessages(key))
    }

    @Test
    fun `a joined channel starts with its saved history`() {
        val key = BufferKey("hist", "#c")
        val old = IrcMessage(1, MessageKind.CHAT, "bob", "from last time")
        MessageHistoryRepository(dir).saveMessages(key, listOf(old))
        FakeServer("hist").register().send(":me!m@h JOIN #c")
        // The saved history comes first, ahead of the JOIN message that triggered loading it.
        eventually { messages(key) == listOf("CHAT bob: from last time", "JOIN me: me joined #c") }
    }

    @Test
    fun `history plus new messages keep the newest 500`() {
        val key = BufferKey("cap", "#c")
        val history = (1..499).map { IrcMessage(it.toLong(), MessageKind.CHAT, "bob", "old $it") }
        MessageHistoryRepository(dir).saveMessages(key, history)
        // 499 saved plus 3 new is 502, so the two oldest are dropped and "old 3" becomes the first
        // message.
        repeat(3) { ConnectionManager.addSystemMessage("cap", "#c", "new $it") }
        // The last three are checked as a set, not in order.
        eventually { messages(key).takeLast(3).toSet() == setOf("SYSTEM null: new 0", "SYSTEM null: new 1", "SYSTEM null: new 2") }
        assertEquals(500, messages(key).size)
        assertEquals("CHAT bob: old 3", messages(key).first())
    }
}
