/*
 * Keeps one IRC connection per server id and turns the parsed lines they deliver into per-channel
 * and per-query buffers, published as StateFlows. connect builds an IrcConnection whose line
 * callback goes to handleLine, which maps each command to a logged message through addMessage, to
 * user-list changes through updateUsers or a direct _buffers update, or to both. addMessage runs
 * on a single-threaded IO view: it seeds a new buffer from the history repository, caps the list
 * and saves the whole list after each change. init must run first for history to be loaded or
 * saved, since every repository call is skipped while it is null.
 */
package irc

import data.BufferKey
import data.ChannelBuffer
import data.ChannelUser
import data.IrcMessage
import data.MessageHistoryRepository
import data.MessageKind
import data.ServerConfig
import data.isChannelName
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Maximum number of messages kept in history
private const val MESSAGE_HISTORY_CAP = 500

object ConnectionManager {
    /**
     * SupervisorJob keeps a failing launched coroutine from cancelling the scope and the other
     * coroutines in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * History loads, buffer updates and saves run on this one-at-a-time view of IO, in the order
     * addMessage is called, so that messages are kept and saved in the order they came.
     */
    private val historyDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Keyed by ServerConfig.id, and connect replaces any entry already there.
     */
    private val connections = ConcurrentHashMap<String, IrcConnection>()
    /**
     * Read directly by the send methods and by NICK handling, and mirrored into _ownNicks by
     * setOwnNick.
     */
    private val ownNicks = ConcurrentHashMap<String, String>()
    /**
     * Channels whose NAMES reply is still coming: a long list comes as several 353 lines ended by
     * a 366, so only the first 353 of a reply replaces the user list.
     */
    private val namesInProgress = ConcurrentHashMap.newKeySet<BufferKey>()

    /**
     * Stays null until init, and every use goes through ?., so before init nothing is loaded or
     * saved.
     */
    private var historyRepo: MessageHistoryRepository? = null

    /** Sets up persistent message history under [rootDir]. */
    fun init(rootDir: File) {
        historyRepo = MessageHistoryRepository(rootDir)
    }

    /**
     * The whole map is replaced on each change, and update retries its lambda if another writer
     * got in first.
     */
    private val _buffers = MutableStateFlow<Map<BufferKey, ChannelBuffer>>(emptyMap())
    val buffers: StateFlow<Map<BufferKey, ChannelBuffer>> = _buffers

    /**
     * Holds the latest status text per server id, written by each connection's onStatus callback.
     */
    private val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses

    private val _ownNicks = MutableStateFlow<Map<String, String>>(emptyMap())
    val ownNicksFlow: StateFlow<Map<String, String>> = _ownNicks

    private fun setOwnNick(serverId: String, nick: String) {
        ownNicks[serverId] = nick
        _ownNicks.update { it + (serverId to nick) }
    }

    /**
     * With no replay, only collectors already subscribed see a key, and emit suspends only once 16
     * keys are pending.
     */
    private val _newQueryBuffers = MutableSharedFlow<BufferKey>(extraBufferCapacity = 16)
    val newQueryBuffers: SharedFlow<BufferKey> = _newQueryBuffers

    fun connect(config: ServerConfig) {
        // An existing connection is replaced so the latest config takes effect.
        println("[connmgr-debug] connect(${config.id}) called - onConnectCommands=${config.onConnectCommands}")
        val existing = connections[config.id]
        if (existing != null) {
            println("[connmgr-debug] connect(${config.id}) - already connected, replacing with a fresh connection using the latest config")
            existing.disconnect()
        }
        // The configured nick is recorded before connecting, so echoes of sent messages have a
        // sender before any NICK arrives.
        setOwnNick(config.id, config.nick)
        val conn = IrcConnection(config, scope,
            onLine = { line -> handleLine(config.id, line) },
            onStatus = { msg -> _statuses.update { it + (config.id to msg) } }
        )
        connections[config.id] = conn
        conn.connect()
    }

    /**
     * Only the connections are dropped, and nicks, statuses and buffers keep their last values.
     */
    fun disconnectAll() {
        connections.values.forEach { it.disconnect() }
        connections.clear()
    }

    fun connectionFor(serverId: String): IrcConnection? = connections[serverId]

    /**
     * The local echo is added whenever ownNicks has an entry for the server, whether or not a
     * connection was found to send through.
     */
    fun sendChannelMessage(serverId: String, target: String, text: String) {
        connectionFor(serverId)?.sendMessage(target, text)
        val nick = ownNicks[serverId] ?: return
        addMessage(BufferKey(serverId, target),
            IrcMessage(System.currentTimeMillis(), MessageKind.CHAT, nick, text))
    }

    fun sendChannelAction(serverId: String, target: String, action: String) {
        // The action travels wrapped as a CTCP ACTION, but the buffer stores only the bare text
        // with the ACTION kind.
        connectionFor(serverId)?.sendMessage(target, "\u0001ACTION $action\u0001")
        val nick = ownNicks[serverId] ?: return
        addMessage(BufferKey(serverId, target),
            IrcMessage(System.currentTimeMillis(), MessageKind.ACTION, nick, action))
    }

    /**
     * Unlike the other send methods, nothing is echoed into any buffer.
     */
    fun sendRaw(serverId: String, raw: String) {
        connectionFor(serverId)?.send(raw)
    }

    fun addSystemMessage(serverId: String, target: String, text: String) {
        addMessage(BufferKey(serverId, target),
            IrcMessage(System.currentTimeMillis(), MessageKind.SYSTEM, null, text))
    }

    private fun addMessage(key: BufferKey, msg: IrcMessage) {
        // This is checked before the coroutine runs, so a second call for the same key made before
        // the first update lands also sees a new buffer; by the time it runs the buffer holds
        // messages, so its seeded list goes unused.
        val isNewBuffer = key !in _buffers.value
        println("[connmgr-debug] addMessage(${key.serverId}/${key.name}): \"${msg.rawText}\" isNewBuffer=$isNewBuffer")
        scope.launch(historyDispatcher) {
            val seeded = if (isNewBuffer) historyRepo?.loadMessages(key) ?: emptyList() else emptyList()
            _buffers.update { map ->
                // If this is a brand new buffer, seed it with persisted history first so
                // the new message is appended to (not replace) the loaded context. A buffer that
                // updateUsers created meanwhile (JOIN does so right after this call) holds no
                // messages yet and is seeded too.
                val existing = map[key] ?: ChannelBuffer(key)
                val base = if (existing.messages.isEmpty()) existing.copy(messages = seeded) else existing
                // For example, 500 loaded messages plus one new one make 501, and takeLast keeps
                // the newest 500 by dropping the oldest loaded one.
                val current = (base.messages + msg).takeLast(MESSAGE_HISTORY_CAP)
                map + (key to base.copy(messages = current))
            }
            println("[connmgr-debug] addMessage(${key.serverId}/${key.name}): _buffers updated, new size=${_buffers.value[key]?.messages?.size}")
            // The whole current list is saved after the update; saves run in order, so the last
            // one holds every message.
            historyRepo?.saveMessages(key, _buffers.value[key]?.messages ?: emptyList())
        }
        // Only non-channel names, meaning private conversations, are announced, and the emit runs
        // on the default scope, so it may arrive before the buffer update lands.
        if (isNewBuffer && !key.name.isChannelName()) {
            scope.launch { _newQueryBuffers.emit(key) }
        }
    }

    /**
     * A missing buffer is created with no messages, so a later addMessage still seeds it with
     * history.
     */
    private fun updateUsers(key: BufferKey, transform: (List<ChannelUser>) -> List<ChannelUser>) {
        _buffers.update { map ->
            val current = map[key] ?: ChannelBuffer(key)
            map + (key to current.copy(users = transform(current.users)))
        }
    }

    private fun handleLine(serverId: String, line: ParsedLine) {
        val now = System.currentTimeMillis()
        // If nickFromPrefix gives null, the whole prefix is used, and nick is null only when the
        // line has no prefix.
        val nick = nickFromPrefix(line.prefix) ?: line.prefix

        when (line.command) {
            "PRIVMSG" -> {
                val target = line.params.getOrNull(0) ?: return
                val text = line.params.getOrNull(1) ?: return
                val isAction = text.startsWith("\u0001ACTION") && text.endsWith("\u0001")
                val body = if (isAction) {
                    text.removePrefix("\u0001ACTION ").removeSuffix("\u0001")
                } else text
                // A message addressed to us lands in a buffer named after its sender, so alice
                // sending to our nick goes to buffer alice, and the target is used only when there
                // is no prefix.
                val bufferName = if (target.isChannelName()) target else (nick ?: target)
                addMessage(BufferKey(serverId, bufferName),
                    IrcMessage(now,
                        if (isAction) MessageKind.ACTION else MessageKind.CHAT,
                        nick, body))
            }
            "NOTICE" -> {
                val target = line.params.getOrNull(0) ?: return
                val text = line.params.getOrNull(1) ?: return
                val bufferName = if (target.isChannelName()) target else (nick ?: target)
                addMessage(BufferKey(serverId, bufferName),
                    IrcMessage(now, MessageKind.NOTICE, nick, text))
            }
            "JOIN" -> {
                val channel = line.params.getOrNull(0) ?: return
                addMessage(BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.JOIN, nick, "$nick joined $channel"))
                // This runs right after addMessage has only launched its work, so the user list is
                // usually in place before the history seeding.
                if (nick != null) updateUsers(BufferKey(serverId, channel)) { it + ChannelUser(nick) }
            }
            "PART" -> {
                val channel = line.params.getOrNull(0) ?: return
                addMessage(BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.PART, nick, "$nick left $channel"))
                if (nick != null) updateUsers(BufferKey(serverId, channel)) { users -> users.filterNot { it.nick == nick } }
            }
            "QUIT" -> {
                // QUIT logs no message and removes the nick from every buffer of this server that
                // lists it.
                _buffers.update { map ->
                    map.mapValues { (key, buf) ->
                        if (key.serverId == serverId && nick != null && buf.users.any { it.nick == nick }) {
                            buf.copy(users = buf.users.filterNot { it.nick == nick })
                        } else buf
                    }
                }
            }
            "KICK" -> {
                val channel = line.params.getOrNull(0) ?: return
                val kicked = line.params.getOrNull(1) ?: return
                // With no reason given, the text ends in empty brackets, as in "bob was kicked by
                // alice ()".
                val reason = line.params.getOrNull(2) ?: ""
                addMessage(BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.KICK, nick, "$kicked was kicked by $nick ($reason)", kicked))
                // The kicked nick is removed even when the kicker's prefix is missing.
                updateUsers(BufferKey(serverId, channel)) { users -> users.filterNot { it.nick == kicked } }
            }
            "TOPIC" -> {
                val channel = line.params.getOrNull(0) ?: return
                val topic = line.params.getOrNull(1) ?: ""
                _buffers.update { map ->
                    val key = BufferKey(serverId, channel)
                    val buf = map[key] ?: ChannelBuffer(key)
                    map + (key to buf.copy(topic = topic))
                }
                addMessage(BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.TOPIC, nick, "$nick changed topic: $topic"))
            }
            "NICK" -> {
                val newNick = line.params.getOrNull(0) ?: return
                val oldNick = nick ?: return
                // The keys are taken before the rename, since afterwards no buffer lists the old
                // nick, and only those buffers get the rename notice.
                val affectedKeys = _buffers.value
                    .filterKeys { it.serverId == serverId }
                    .filterValues { buf -> buf.users.any { it.nick == oldNick } }
                    .keys
                _buffers.update { map ->
                    map.mapValues { (key, buf) ->
                        if (key.serverId == serverId && buf.users.any { it.nick == oldNick }) {
                            buf.copy(users = buf.users.map {
                                if (it.nick == oldNick) it.copy(nick = newNick) else it
                            })
                        } else buf
                    }
                }
                affectedKeys.forEach { key ->
                    addMessage(key, IrcMessage(now, MessageKind.SYSTEM, null, "$oldNick is now known as $newNick"))
                }
                // Our own rename is followed, so later echoes use the new nick.
                if (ownNicks[serverId] == oldNick) setOwnNick(serverId, newNick)
            }
            "353" -> { // NAMES reply
                // In a 353 reply the channel is the third parameter and the space-separated names
                // are the fourth, after our nick and the channel-type symbol.
                val channel = line.params.getOrNull(2) ?: return
                val names = line.params.getOrNull(3) ?: return
                // A single leading @ or + marks op or voice. The first 353 of a reply replaces the
                // buffer's user list and the later ones, up to the 366, add to it.
                val users = names.split(" ").filter { it.isNotBlank() }.map { raw ->
                    when {
                        // Only one leading mark is stripped, so "@+bob" becomes an op named
                        // "+bob".
                        raw.startsWith("@") -> ChannelUser(raw.removePrefix("@"), true)
                        raw.startsWith("+") -> ChannelUser(raw.removePrefix("+"), isVoice = true)
                        else -> ChannelUser(raw)
                    }
                }
                // add returns true only when the key was absent, which marks the first 353 of this
                // reply.
                val first = namesInProgress.add(BufferKey(serverId, channel))
                updateUsers(BufferKey(serverId, channel)) { if (first) users else it + users }
            }
            "366" -> line.params.getOrNull(1)?.let { namesInProgress.remove(BufferKey(serverId, it)) }
            "MODE" -> {
                val channel = line.params.getOrNull(0) ?: return
                // Only names starting with '#' are handled, so user modes and other channel
                // prefixes are ignored here.
                if (!channel.startsWith("#")) return
                val modeStr = line.params.getOrNull(1) ?: ""
                val modeTarget = line.params.getOrNull(2)
                addMessage(BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.MODE, nick, "$nick sets mode $modeStr ${modeTarget ?: ""}".trim()))
                // Only these four exact strings change the user list, so a combined "+ov" is
                // logged but changes no flags.
                if (modeTarget != null && (modeStr == "+o" || modeStr == "-o" || modeStr == "+v" || modeStr == "-v")) {
                    updateUsers(BufferKey(serverId, channel)) { users ->
                        users.map {
                            if (it.nick == modeTarget) {
                                it.copy(
                                    isOp = when (modeStr) {
                                        "+o" -> true
                                        "-o" -> false
                                        else -> it.isOp
                                    },
                                    isVoice = when (modeStr) {
                                        "+v" -> true
                                        "-v" -> false
                                        else -> it.isVoice
                                    }
                                )
                            } else it
                        }
                    }
                }
            }
        }
    }
}
