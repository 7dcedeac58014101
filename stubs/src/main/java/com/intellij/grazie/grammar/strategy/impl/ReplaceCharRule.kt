// Stand-in for the host grammar checker's ReplaceCharRule: replaces a character before checking.
package com.intellij.grazie.grammar.strategy.impl

abstract class ReplaceCharRule {
  abstract fun replace(prefix: CharSequence, current: Char): Char
}
