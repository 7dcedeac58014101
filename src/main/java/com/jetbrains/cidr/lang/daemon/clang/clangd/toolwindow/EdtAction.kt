package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

/**
 * Shows on the pause button whether a click pauses or resumes the indexer. Runs on the UI thread.
 */
internal class EdtAction(
  private val panel: ClangdIndexerPanel,
  private val paused: Boolean,
) : () -> Unit {
  override fun invoke() {
    panel.indexAppState.pauseButton?.text = if (paused) "Resume" else "Pause"
  }
}
