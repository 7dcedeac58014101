/*
 * Names a command for the clangd indexer as a name plus an argument. The companion offers one
 * shared instance for each known command, and each uses the empty default argument.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

/**
 * One command for the clangd indexer: the command name and its optional argument.
 */
class ClangIndexerCommand(val command: String, val argument: String = "") {
  /**
   * Compares only the name, so a pause carrying any argument still counts.
   */
  val isPause: Boolean
    get() = command == PAUSE_COMMAND

  val isResume: Boolean
    get() = command == RESUME_COMMAND

  companion object {
    private const val PAUSE_COMMAND = "pause"
    private const val RESUME_COMMAND = "resume"

    val CANCEL = ClangIndexerCommand("cancel")
    val REBUILD = ClangIndexerCommand("rebuild")
    val REINDEX = ClangIndexerCommand("reindex")
    val CLEAR_CACHES = ClangIndexerCommand("clearCaches")
    val PAUSE = ClangIndexerCommand(PAUSE_COMMAND)
    val RESUME = ClangIndexerCommand(RESUME_COMMAND)
  }
}
