/*
 * Exception for an invalid switch, with the switches joined, the index and the switch at that
 * index in its message.
 */
package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.lang.OCBundle

class CidrInvalidSwitchException(val switches: List<String>, val index: Int, cause: Throwable? = null)
  : CidrCommandLineParserException(OCBundle.message("command.line.parser.invalid.exception", switches.joinToString(" "), index, switches[index]), cause)
