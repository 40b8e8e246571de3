/*
 * Plain data types shared by the connection, the history store and the console. A BufferKey
 * locates a ChannelBuffer, which holds IrcMessage and ChannelUser lists, and a ServerConfig
 * describes what a connection sends.
 */
package data

/** Names one buffer: the channel or query [name] on the server [serverId]. */
data class BufferKey(val serverId: String, val name: String)

/**
 * A nick with its op and voice flags, which the console and tests print as an @ or + prefix. @
 * wins when both flags are set.
 */
data class ChannelUser(val nick: String, val isOp: Boolean = false, val isVoice: Boolean = false)

/** One channel or query with its messages, users and topic. */
data class ChannelBuffer(
    val key: BufferKey,
    val messages: List<IrcMessage> = emptyList(),
    val users: List<ChannelUser> = emptyList(),
    val topic: String? = null,
)

/**
 * Each constant's name is written to history files and read back with valueOf, so renaming one
 * makes older files fail to load.
 */
enum class MessageKind { CHAT, ACTION, NOTICE, JOIN, PART, KICK, TOPIC, MODE, SYSTEM }

/** [target] is the nick a KICK removed; [sender] is null for messages of our own making. */
data class IrcMessage(
    val timestamp: Long,
    val kind: MessageKind,
    val sender: String?,
    val rawText: String,
    val target: String? = null,
)

/**
 * One server to connect to: once registered, the connection sends [onConnectCommands] as raw
 * IRC lines and then joins [channels].
 */
data class ServerConfig(
    val id: String,
    val host: String,
    val port: Int,
    val nick: String,
    val channels: List<String> = emptyList(),
    val onConnectCommands: List<String> = emptyList(),
)

/** Channel names start with # or &; any other name is a nick, whose buffer is a query. */
fun String.isChannelName(): Boolean = startsWith("#") || startsWith("&")
