/*
 * Chooses how a clangd crash message is reported: with attached file contents or as a plain log
 * entry.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext

internal class ClangCrashReporterImpl : ClangCrashReporter {
  override fun report(context: ClangDaemonContext, message: String, fileUrls: List<String>?) {
    // Null or empty fileUrls always take the plain path, whatever the registry says.
    if (!fileUrls.isNullOrEmpty() && Registry.`is`("clion.clang.clangd.crash_reports")) {
      doAdvancedCrashReport(context, message, fileUrls)
    } else {
      sendReport(message, null)
    }
  }
}
