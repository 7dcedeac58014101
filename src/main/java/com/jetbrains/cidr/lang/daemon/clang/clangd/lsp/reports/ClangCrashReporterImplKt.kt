/*
 * Builds and logs clangd crash reports. doAdvancedCrashReport gathers preprocessed file contents
 * through a crash language service and attaches them. It falls back to a plain report when nothing
 * was sent. sendReport picks the log level.
 */
@file:JvmName("ClangCrashReporterImplKt")

package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Ref
import com.intellij.util.application
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import java.io.IOException
import java.util.concurrent.TimeUnit

private val LOG = Logger.getInstance(ClangCrashReporterImpl::class.java)

/**
 * Attachments force an error entry; without them only internal builds log an error, and the rest
 * log a warning.
 */
internal fun sendReport(message: String, attachments: List<Attachment>?) {
  if (attachments != null) {
    LOG.error(message, *attachments.toTypedArray())
  } else if (application.isInternal) {
    LOG.error(message)
  } else {
    LOG.warn(message)
  }
}

internal fun doAdvancedCrashReport(context: ClangDaemonContext,
                                   message: String,
                                   fileUrls: List<String>) {
  // Ref lets the lambda record success so the check after it can read it.
  val reportWasSent = Ref.create(false)
  ClangReportUtils.withCrashLanguageService(context) { crashService ->
    val startTime = System.nanoTime()
    try {
      // True except when running from sources or in unit-test mode.
      val obfuscate = !(PluginManagerCore.isRunningFromSources() || application.isUnitTestMode)
      val file2Content = ClangReportUtils.preparePreprocessedReport(crashService, fileUrls, obfuscate)
      val attachments = file2Content.map { (key, value) -> Attachment(key, value) }
      // Set before sending, so the fallback below cannot send a second report; an IOException
      // leaves it false.
      reportWasSent.set(true)
      sendReport(message, attachments)
    } catch (ex: IOException) {
      LOG.warn("Error while making crash report: ${ex.message}", ex)
    } finally {
      val reportTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
      LOG.warn("Making crash report took ${reportTime}ms")
    }
  }
  if (!reportWasSent.get()) {
    sendReport(message, null)
  }
}
