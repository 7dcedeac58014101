package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.util.Key
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.util.PathUtil
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.DebuggerCommandContext
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisContext
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisFileProvider
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

private val LOADED_NATVIS_FILES = Key.create<List<String>>("CIDR.LoadedNatvisFiles")

@Deprecated("Manual natvis initialization is deprecated.")
fun initializeNatvis(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel) {
  initializeNatvisAndCheckOutput(driver, diagnosticsLevel)
}

@Deprecated("Manual natvis loading is deprecated.")
fun loadNatvisFiles(driver: DebuggerDriver, natvisFilesList: List<String>) {
  if (natvisFilesList.isEmpty()) return
  (driver as LLDBDriver).natvisLoader.loadNatvisFilesWithResult(driver, natvisFilesList, null)
}

internal fun DebuggerDriver.invalidateFormatterSummariesAndChildren(): String =
  executeInterpreterCommand(-1L, -1, "script")

internal fun CidrDebugProcess.rebuildViews() {
  // The rebuild is posted to the UI thread instead of running on the debugger thread.
  ApplicationManager.getApplication().invokeLater {
    session.rebuildViews()
  }
}

fun initializeNatvisAndCheckOutput(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel): Boolean {
  driver as LLDBDriver

  val context = DebuggerCommandContext.Builder().withoutExecutionContext().build()

  // The logging manager is imported first so the diagnostics level can be set before the
  // formatters import.
  driver.executeDebuggerCommand(context, "command script import renderers.jb_lldb_logging_manager")

  driver.executeDebuggerCommand(context, "jb_renderers_set_diagnostics_level ${diagnosticsLevel.level}")

  val initializationOutput =
    driver.executeDebuggerCommandWithOutput(context, "command script import renderers.jb_lldb_declarative_formatters")
  // Any error text counts as failure, and natvis is then left disabled.
  if (initializationOutput.error.isNotEmpty()) {
    CidrDebuggerLog.LOG.warn("Failed to initialize declarative formatters for Natvis\n${initializationOutput.error}")
    return false
  }

  val natvisLoadingOutput =
    driver.executeDebuggerCommandWithOutput(context, "jb_renderers_loaders_add natvis renderers.jb_lldb_natvis_loader natvis_loader")
  if (natvisLoadingOutput.error.isNotEmpty()) {
    CidrDebuggerLog.LOG.warn("Failed to initializer natvis loader\n${natvisLoadingOutput.error}")
    return false
  }

  // This is reached only after both the formatter import and the loader registration produced no
  // error.
  driver.setNatvisEnabled(true)
  return true
}

fun CidrDebugProcess.getLoadedNatvisFiles(): List<String> {
  return getUserData(LOADED_NATVIS_FILES) ?: listOf()
}

internal fun CidrDebugProcess.setLoadedNatvisFiles(natvisFilesList: List<String>) {
  putUserData(LOADED_NATVIS_FILES, natvisFilesList)
}

private fun reloadNatvisFiles(
  process: CidrDebugProcess,
  forceReload: Boolean,
  progress: NatvisLoader.LoadProgressListener?
): CompletableFuture<NatvisLoader.LoadResult?> {
  val parameters = process.runParameters.debuggerDriverConfiguration
  val natvisLoader = (parameters as? LLDBDriverConfiguration)?.natvisLoader
  if (natvisLoader != null) {
    return process
      .postCommand { driver ->
        val oldNatvisPaths = process.getLoadedNatvisFiles()
        val newNatvisPaths = runReadActionBlocking {
          NatvisFileProvider.getNatvisPathsFromAllExtensions(process as NatvisContext)
        }

        val loadResult: NatvisLoader.LoadResult?
        if (forceReload || oldNatvisPaths != newNatvisPaths) {
          // Existing renderers are cleared before loading so that formatters from files no longer
          // in the list do not stay active.
          driver.executeInterpreterCommand(-1L, -1, "jb_renderers_remove_all")
          loadResult = natvisLoader.loadNatvisFilesWithResult(driver, newNatvisPaths, progress)
          // The new paths are recorded even if loading reports problems, so an unchanged list will
          // not trigger another reload unless forced.
          process.setLoadedNatvisFiles(newNatvisPaths)
          // Cached summaries and children are invalidated so values already shown are rendered
          // again with the new formatters.
          driver.invalidateFormatterSummariesAndChildren()
        }
        else {
          loadResult = null
        }

        loadResult
      }.thenApply { rebuildViewsIfReloaded(process, it) }
  }

  // A non-LLDB configuration yields null, so views are not rebuilt.
  return CompletableFuture.completedFuture<NatvisLoader.LoadResult?>(null)
}

suspend fun reloadNatvisFilesWithProgress(process: CidrDebugProcess, forceReload: Boolean): NatvisLoader.LoadResult? =
  withBackgroundProgress(process.project, CidrDebuggerBundle.message("natvis.reload.progress.title"), false) {
    reportRawProgress { reporter ->
      reporter.text(CidrDebuggerBundle.message("natvis.reload.progress.collecting"))
      reporter.fraction(0.0)
      reloadNatvisFiles(process, forceReload) { index, total, resource ->
          reporter.fraction((index + 1).toDouble() / (total + 1).toDouble())
          reporter.text(CidrDebuggerBundle.message("natvis.reload.progress.file", PathUtil.getFileName(resource)))
      }.await()
    }
  }

private fun rebuildViewsIfReloaded(
  process: CidrDebugProcess,
  natvisFilesReloaded: NatvisLoader.LoadResult?
): NatvisLoader.LoadResult? {
  // Null means nothing was reloaded.
  if (natvisFilesReloaded != null) {
    process.rebuildViews()
  }
  return natvisFilesReloaded
}
