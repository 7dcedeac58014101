/*
 * Starts the given indexer command on a Clangd indexer service and attaches
 * IndexerCommandCompletion to its future. That callback logs the outcome and completes the shared
 * result future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import java.util.concurrent.CompletableFuture

internal class IndexerCommandExecution(
  private val command: ClangIndexerCommand,
  private val console: ConsoleView,
  private val result: CompletableFuture<Boolean>,
) : (ClangdIndexerService) -> Unit {

  override fun invoke(it: ClangdIndexerService) {
    // Returns without waiting. The result future completes only when the command's own future
    // does.
    it
      .executeCommand(this.command)
      .whenComplete(IndexerCommandCompletion(
        this.console,
        this.command,
        this.result,
      )::invoke)
  }
}
