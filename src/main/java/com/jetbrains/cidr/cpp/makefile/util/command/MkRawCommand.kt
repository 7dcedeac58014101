/*
 * Holds one make rule command as raw shell text, with the terminators before and after it, both
 * OTHER by default.
 */
package com.jetbrains.cidr.cpp.makefile.util.command

import org.intellij.lang.annotations.Language

/**
 * Represents make rule command (i.e., a single shell command).
 */
class MkRawCommand(@Language("sh") internal val value: String,
                   val startTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER,
                   val endTerminator: MkCommandTerminatorType = MkCommandTerminatorType.OTHER) {

  /**
   * Returns the raw text unchanged, without the terminators.
   */
  @Language("sh") override fun toString(): String {
    return value
  }
}
