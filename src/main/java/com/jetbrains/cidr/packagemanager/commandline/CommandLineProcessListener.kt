package com.jetbrains.cidr.packagemanager.commandline

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

/**
 * Hands every piece of output of a running command line to a parser.
 */
class CommandLineProcessListener(private val parser: ParserCommandLine) : ProcessListener {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    val text = event.text ?: return
    parser.parse(text)
  }
}
