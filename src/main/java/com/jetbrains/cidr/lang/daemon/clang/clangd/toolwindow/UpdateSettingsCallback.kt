package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer

/**
 * Reports the indexer's answer to new settings in the console and completes the result: true only
 * when the indexer accepted them.
 */
internal class UpdateSettingsCallback(
  private val console: ConsoleView,
  private val result: CompletableFuture<Boolean>,
) : BiConsumer<Boolean?, Throwable?> {
  override fun accept(res: Boolean?, ex: Throwable?) {
    val success = ex == null && res == true
    printConsole(console, if (success) "Settings updated" else "Settings update failed")
    result.complete(success)
  }
}
