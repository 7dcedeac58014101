/*
 * Gets the application's ClangCrashReporter, passes it a context whose project reports being
 * disposed, and captures the records written to the reporter's java.util.logging logger. Three
 * reports are made: one with the flag off, one with the flag on and a file list, and one with the
 * flag on and no files. Each must give exactly one WARNING carrying the bare message, in that
 * order. The registry flag and the log handler are reset in the finally block.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/** A clangd crash is reported through the registered reporter: only the message when no detailed report can be made. */
class ClangCrashReporterImplTest {
  @Test
  fun `without the flag, or with no project left to preprocess in, only the message is logged as a warning`() {
    startApplication(emptyList())
    val reporter = ApplicationManager.getApplication().getService(ClangCrashReporter::class.java)
    // A project that answers true to isDisposed and null to everything else.
    val closed = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, m, _ ->
      if (m.name == "isDisposed") true else null
    } as Project
    // The context exposes only this closed project.
    val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangDaemonContext::class.java)) { _, m, _ ->
      if (m.name == "getProject") closed else null
    } as ClangDaemonContext
    val records = ArrayList<Pair<Level, String>>()
    // The logger is looked up as "#" followed by the full class name.
    val log = Logger.getLogger("#" + ClangCrashReporterImpl::class.java.name)
    val handler = object : Handler() {
      // Keeps the level and the unformatted message of each record.
      override fun publish(record: LogRecord) { records.add(record.level to record.message) }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(handler)
    try {
      reporter.report(context, "clangd crashed", listOf("file:///a.cpp"))
      // With the flag on, the reports are still warnings only, because the project is disposed.
      Registry.get("clion.clang.clangd.crash_reports").setValue(true)
      reporter.report(context, "clangd crashed again", listOf("file:///a.cpp"))
      // A null file list must be accepted as well.
      reporter.report(context, "no files", null)
    } finally {
      Registry.get("clion.clang.clangd.crash_reports").setValue(false)
      log.removeHandler(handler)
    }
    assertEquals(listOf(Level.WARNING to "clangd crashed", Level.WARNING to "clangd crashed again", Level.WARNING to "no files"), records)
  }
}
