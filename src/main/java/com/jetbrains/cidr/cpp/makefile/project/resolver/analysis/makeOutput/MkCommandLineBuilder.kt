package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand

/**
 * Collects the tokens of one shell command; whitespace between tokens is kept as a single space.
 */
internal class MkCommandLineBuilder(private var startTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER) {
  private val tokens = mutableListOf<String>()

  /** The number of (non-whitespace) tokens. */
  val size: Int
    get() = tokens.count { it != WHITESPACE }

  val isEmpty: Boolean
    get() = size == 0

  operator fun plusAssign(token: CharSequence) {
    tokens += token.toString()
  }

  /** Removes the last token when it equals [token]. */
  operator fun minusAssign(token: String) {
    if (tokens.lastOrNull() == token) tokens.removeAt(tokens.size - 1)
  }

  fun appendWhitespace() {
    if (tokens.isNotEmpty() && tokens.last() != WHITESPACE) tokens += WHITESPACE
  }

  fun removeLastToken() {
    while (tokens.lastOrNull() == WHITESPACE) tokens.removeAt(tokens.size - 1)
    if (tokens.isNotEmpty()) tokens.removeAt(tokens.size - 1)
  }

  /** Drops the collected tokens; the next command starts after [terminator] (the same as before when `null`). */
  fun reset(terminator: MkCommandTerminatorType?) {
    tokens.clear()
    if (terminator != null) startTerminator = terminator
  }

  fun build(endTerminator: MkCommandTerminatorType): MkRawCommand =
    MkRawCommand(tokens.joinToString("").trim(), startTerminator, endTerminator)

  private companion object {
    const val WHITESPACE = " "
  }
}
