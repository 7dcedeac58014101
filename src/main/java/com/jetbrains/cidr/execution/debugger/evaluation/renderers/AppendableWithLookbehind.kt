package com.jetbrains.cidr.execution.debugger.evaluation.renderers

/**
 * The text a C++ name is rendered into, which the renderer may look back at: whether it ends with a
 * character, and trailing spaces it may take back.
 */
open class AppendableWithLookbehind(private val text: StringBuilder = StringBuilder()) : Appendable {
  override fun append(csq: CharSequence?): AppendableWithLookbehind = apply { text.append(csq) }

  override fun append(csq: CharSequence?, start: Int, end: Int): AppendableWithLookbehind = apply { text.append(csq, start, end) }

  override fun append(c: Char): AppendableWithLookbehind = apply { text.append(c) }

  fun endsWith(c: Char): Boolean = text.isNotEmpty() && text[text.length - 1] == c

  /** Takes back the spaces the text ends with. */
  fun trimEndSpace() {
    while (endsWith(' ')) text.setLength(text.length - 1)
  }

  /** Adds a space unless the text is empty or already ends with one. */
  fun appendSpaceIfNeeded() {
    if (text.isNotEmpty() && !endsWith(' ')) text.append(' ')
  }

  override fun toString(): String = text.toString()
}
