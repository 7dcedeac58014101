/*
 * Tests the callback that reports the outcome of an indexer command. Called with a result and an
 * exception, it completes the given future and prints "<command>: success" or "<command>: failed"
 * to the console. It also checks that the pause and resume commands are told apart.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.impl.ConsoleViewImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

class IndexerCommandCompletionTest {
  /**
   * Runs the completion once with (res, ex) and returns the future's value together with the
   * console text. result.get() only returns because the completion completes the future before it
   * returns.
   */
  private fun complete(command: ClangIndexerCommand, res: Boolean?, ex: Throwable?): Pair<Boolean, String> {
    val console = ConsoleViewImpl()
    val result = CompletableFuture<Boolean>()
    IndexerCommandCompletion(console, command, result)(res, ex)
    return result.get() to console.text
  }

  @Test
  fun `false or an exception fail, true or null succeed`() {
    assertEquals(false to "rebuild: failed\n", complete(ClangIndexerCommand.REBUILD, false, null))
    // An exception makes the command fail even when the result is true.
    assertEquals(false to "cancel: failed\n", complete(ClangIndexerCommand.CANCEL, true, RuntimeException()))
    assertEquals(true to "reindex: success\n", complete(ClangIndexerCommand.REINDEX, true, null))
    // A null result with no exception counts as success.
    assertEquals(true to "pause: success\n", complete(ClangIndexerCommand.PAUSE, null, null))
  }

  @Test
  fun `pause and resume commands are told apart`() {
    // Each command reports only its own flag, never both.
    assertTrue(ClangIndexerCommand.PAUSE.isPause && !ClangIndexerCommand.PAUSE.isResume)
    assertTrue(ClangIndexerCommand.RESUME.isResume && !ClangIndexerCommand.RESUME.isPause)
  }
}
