package irc

// Maximum number of messages kept in history
private const val MESSAGE_HISTORY_CAP = 500
