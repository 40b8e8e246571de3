/*
 * Stores and restores each buffer's messages as tab-separated text files, one directory per server
 * id and one file per buffer name. saveMessages rewrites a whole file from a list, and
 * loadMessages reads it back line by line into IrcMessage values. Both methods are synchronized on
 * the repository, so this instance never reads a file while it is writing one.
 */
package data

import java.io.File
import java.net.URLEncoder

/**
 * Keeps each buffer's messages in a plain text file, rootDir/<serverId>/<URL-encoded name>, since
 * channel names may hold characters a path can't. One message a line: timestamp, kind, sender,
 * target and text, tab-separated, the text last so that a tab in it survives; null is written as
 * an empty field. ConnectionManager calls both methods from its IO coroutines, one at a time.
 */
class MessageHistoryRepository(private val rootDir: File) {

    /**
     * URLEncoder turns a name such as #c/d into %23c%2Fd, so the slash cannot create a
     * subdirectory.
     */
    private fun fileFor(key: BufferKey) = File(File(rootDir, key.serverId), URLEncoder.encode(key.name, "UTF-8"))

    /** The messages saved for [key], oldest first; empty when nothing was saved. */
    @Synchronized
    fun loadMessages(key: BufferKey): List<IrcMessage> {
        val file = fileFor(key)
        if (!file.exists()) return emptyList()
        return file.readLines().map { line ->
            val (timestamp, kind, sender, target, text) = line.split('\t', limit = 5)
            // Empty sender and target fields become null again. The constructor takes rawText
            // before target, the reverse of the file's field order.
            IrcMessage(timestamp.toLong(), MessageKind.valueOf(kind), sender.ifEmpty { null }, text, target.ifEmpty { null })
        }
    }

    /** Replaces what was saved for [key] with [messages]. */
    @Synchronized
    fun saveMessages(key: BufferKey, messages: List<IrcMessage>) {
        val file = fileFor(key)
        // mkdirs creates the server directory on the first save, and writeText then replaces the
        // whole file.
        file.parentFile.mkdirs()
        file.writeText(messages.joinToString("") {
            "${it.timestamp}\t${it.kind}\t${it.sender ?: ""}\t${it.target ?: ""}\t${it.rawText}\n"
        })
    }
}
