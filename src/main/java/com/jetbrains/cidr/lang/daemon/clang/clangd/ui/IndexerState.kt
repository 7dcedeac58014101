package com.jetbrains.cidr.lang.daemon.clang.clangd.ui

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId
import icons.CidrLangIcons
import javax.swing.Icon

internal val LOG: Logger = Logger.getInstance(ClangdIndexerWidget::class.java)

/**
 * What the indexer widget shows: the running task (null when none runs), its percentage, the icon
 * and whether the indexer is paused.
 */
internal data class IndexerState(val task: ClangdIndexingTaskId?, val percentage: Double, val icon: Icon, val paused: Boolean) {
  /** A new task starts at 0%; no task means the indexer is ready. */
  fun nextTask(task: ClangdIndexingTaskId?): IndexerState =
    copy(task = task, percentage = 0.0, icon = if (task == null) CidrLangIcons.ClangdIndexerReady else CidrLangIcons.ClangdIndexerInProgress)

  fun nextPercent(percentage: Int): IndexerState = copy(percentage = percentage.toDouble())

  fun nextPaused(paused: Boolean): IndexerState = copy(paused = paused)
}

/** Logs at trace level what the message makes of this value, and hands the value on. */
internal inline fun <T> T.trace(log: Logger, message: (T) -> String): T {
  if (log.isTraceEnabled) log.trace(message(this))
  return this
}
