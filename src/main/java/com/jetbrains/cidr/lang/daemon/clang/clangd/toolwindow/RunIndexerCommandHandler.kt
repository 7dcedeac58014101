/*
 * Runs one named command on a ClangdIndexerService, prints success or failure to the console, and
 * reports the outcome by completing the result future handed in by the caller.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import java.util.concurrent.CompletableFuture

internal class RunIndexerCommandHandler(
  private val command: String,
  private val arguments: String?,
  private val console: ConsoleView,
  private val result: CompletableFuture<Boolean>
) : (ClangdIndexerService) -> Unit {
  override fun invoke(it: ClangdIndexerService) {
    // Null arguments are sent as an empty string.
    it.executeCommand(command, arguments.orEmpty()).whenComplete { res, ex: Throwable? ->
      if (ex != null || res != null && !res) {
        console.print(command + ": failed\n", ConsoleViewContentType.NORMAL_OUTPUT)
        result.complete(false)
      } else {
        console.print(command + ": success\n", ConsoleViewContentType.NORMAL_OUTPUT)
        result.complete(true)
      }
    }
  }
}
