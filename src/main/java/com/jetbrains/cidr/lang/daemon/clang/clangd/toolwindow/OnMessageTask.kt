package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView

/**
 * Prints one LSP message to the console, marked with its direction and the time it was printed.
 */
internal class OnMessageTask(
  private val incoming: Boolean,
  private val lspView: ConsoleView,
  private val contents: String,
) : Runnable {
  override fun run() {
    val direction = if (incoming) "<--" else "-->"
    printConsole(lspView, "[${DATE_FORMAT.format(java.util.Date())}] $direction ${contents.toOneLine()}")
  }
}
