/*
 * Holds a file-private function value that wraps any string in double quotes.
 */
package irc

/**
 * For example, abc becomes "abc", with inner characters left as they are.
 */
private val QuoteTransform: (String) -> CharSequence = { "\"" + it + "\"" }
