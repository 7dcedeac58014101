package com.jetbrains.cidr.packagemanager.commandline

/**
 * Reads the output of a running command line, one piece of text at a time.
 */
interface ParserCommandLine {
  fun parse(s: String)
}
