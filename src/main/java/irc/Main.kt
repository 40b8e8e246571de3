/*
 * A console IRC client built on ConnectionManager. main builds one ServerConfig from the
 * arguments, starts three printers on the manager's flows, connects, then hands each stdin line to
 * handleInput until end of input or /quit. handleInput routes a line by its leading slash command
 * and by the file-level currentTarget. main sets that target to the first channel, and /msg
 * changes it. The buffers printer prints only what arrived since its previous emission, keeping
 * its own bookmark for each buffer.
 */
package irc

import data.BufferKey
import data.ChannelUser
import data.IrcMessage
import data.ServerConfig
import data.isChannelName
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Where typed lines go: a channel or a nick, null until one is named. */
private var currentTarget: String? = null

/**
 * The console client: `HOST PORT NICK [CHANNEL|COMMAND ...]`. Each item that is a channel name is
 * joined, any other is sent as a raw IRC line once registered; the first channel is the target.
 */
fun main(args: Array<String>) {
    // A missing or non-numeric port becomes null and leads to the usage text, just as fewer than
    // three arguments do.
    val port = args.getOrNull(1)?.toIntOrNull()
    if (args.size < 3 || port == null) {
        println("usage: java -jar irc-client-1.0.jar HOST PORT NICK [CHANNEL|COMMAND ...]")
        exitProcess(1)
    }
    val host = args[0]
    val items = args.drop(3)
    // The host is also used as the server id, so statuses, buffers and handleInput are all looked
    // up by host. For example, `example.net 6667 me #a #b "MODE me +i"` gives channels #a and #b,
    // one perform line, and #a as the target.
    val config = ServerConfig(host, host, port, args[2],
        channels = items.filter { it.isChannelName() },
        onConnectCommands = items.filterNot { it.isChannelName() })
    currentTarget = config.channels.firstOrNull()
    // History files go under ./history, relative to the working directory.
    ConnectionManager.init(File("history"))

    // Undispatched, so that each collector is subscribed before connect() can emit anything.
    val printer = CoroutineScope(Dispatchers.Default)
    printer.launch(start = CoroutineStart.UNDISPATCHED) {
        // Each emission of the status map prints this server's status again, even when it has not
        // changed.
        ConnectionManager.statuses.collect { statuses -> statuses[host]?.let { println("* $host: $it") } }
    }
    printer.launch(start = CoroutineStart.UNDISPATCHED) {
        ConnectionManager.newQueryBuffers.collect { println("* new buffer: ${it.name}") }
    }
    printer.launch(start = CoroutineStart.UNDISPATCHED) {
        // The last message printed of each buffer, found again by identity, and the users shown.
        val lastPrinted = mutableMapOf<BufferKey, IrcMessage>()
        val usersShown = mutableMapOf<BufferKey, List<ChannelUser>>()
        ConnectionManager.buffers.collect { buffers ->
            buffers.forEach { (key, buffer) ->
                val start = buffer.messages.indexOfLast { it === lastPrinted[key] } + 1
                buffer.messages.drop(start).forEach {
                    println("[${key.name}] ${it.kind} ${it.sender ?: "*"}: ${it.rawText}")
                }
                // The bookmark moves to the newest message, even when nothing new was printed.
                buffer.messages.lastOrNull()?.let { lastPrinted[key] = it }
                // Users are compared by value, so a rebuilt but unchanged list prints nothing.
                if (buffer.users != usersShown.getOrDefault(key, emptyList())) {
                    usersShown[key] = buffer.users
                    println("[${key.name}] users: " + buffer.users.joinToString(" ") {
                        (if (it.isOp) "@" else if (it.isVoice) "+" else "") + it.nick
                    })
                }
            }
        }
    }
    ConnectionManager.connect(config)

    while (true) {
        // readlnOrNull returns null at end of input, which ends the loop just like /quit.
        val line = readlnOrNull() ?: break
        if (line == "/quit") break
        handleInput(host, line)
    }
    // Disconnects every connection, which sends QUIT on each, before main returns.
    ConnectionManager.disconnectAll()
}

/**
 * One typed line: `/me TEXT`, `/msg NAME TEXT` (NAME becomes the target), any other `/COMMAND`
 * sent raw without the slash, or text for the current target.
 */
internal fun handleInput(serverId: String, line: String) {
    val target = currentTarget
    when {
        // For /msg #c hi there, name is #c and text is "hi there". A bare /msg #c only switches
        // the target.
        line.startsWith("/msg ") -> {
            val name = line.substringAfter(' ').substringBefore(' ')
            currentTarget = name
            val text = line.substringAfter(' ').substringAfter(' ', "")
            if (text.isNotEmpty()) ConnectionManager.sendChannelMessage(serverId, name, text)
        }
        // /me is left for a later branch. For example, /join #x goes out as "join #x", with its
        // case unchanged.
        line.startsWith("/") && !line.startsWith("/me ") -> ConnectionManager.sendRaw(serverId, line.removePrefix("/"))
        // Without a target the line is not sent. A note is added to a buffer named after the
        // server id instead.
        target == null -> ConnectionManager.addSystemMessage(serverId, serverId, "no target: name one with /msg NAME TEXT")
        line.startsWith("/me ") -> ConnectionManager.sendChannelAction(serverId, target, line.removePrefix("/me "))
        else -> ConnectionManager.sendChannelMessage(serverId, target, line)
    }
}
