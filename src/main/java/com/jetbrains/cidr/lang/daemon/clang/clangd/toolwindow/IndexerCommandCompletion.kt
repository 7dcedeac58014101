/*
 * Acts as the completion callback for an indexer command's future. It prints the command name with
 * "success" or "failed" to the console and completes the caller's result future with that same
 * outcome.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import java.util.concurrent.CompletableFuture

internal class IndexerCommandCompletion(
  private val console: ConsoleView,
  private val command: ClangIndexerCommand,
  private val result: CompletableFuture<Boolean>,
) : (Boolean?, Throwable?) -> Unit {

  override fun invoke(res: Boolean?, ex: Throwable?) {
    // A command fails only on an exception or an explicit false. A null result without an
    // exception counts as success.
    if (ex != null || (res != null && !res)) {
      this.console.print("${this.command.command}: failed\n", ConsoleViewContentType.NORMAL_OUTPUT)
      this.result.complete(false)
    }
    else {
      this.console.print("${this.command.command}: success\n", ConsoleViewContentType.NORMAL_OUTPUT)
      this.result.complete(true)
    }
  }
}
