package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext

/**
 * Reports a crash of the clangd of [context]: the message, and the IDE URLs of
 * the files clangd was working on when it crashed, when they are known.
 */
interface ClangCrashReporter {
  fun report(context: ClangDaemonContext, message: String, fileUrls: List<String>?)
}
