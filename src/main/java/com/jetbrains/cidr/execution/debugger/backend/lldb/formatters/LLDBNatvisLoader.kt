/*
 * Loads natvis files into an LLDB session by sending each path to the debugger as a
 * jb_renderers_load command, then splits the paths by whether that command reported error text.
 * The deprecated entry point delegates without a progress listener and discards the result.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.DebuggerCommandContext
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader.LoadProgressListener
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader.LoadResult

object LLDBNatvisLoader : NatvisLoader {
  @Deprecated("Use loadNatvisFilesWithResult instead")
  override fun loadNatvisFiles(driver: DebuggerDriver, natvisPaths: List<String>) {
    loadNatvisFilesWithResult(driver, natvisPaths, null)
  }

  override fun loadNatvisFilesWithResult(driver: DebuggerDriver, natvisPaths: List<String>, progress: LoadProgressListener?): LoadResult {
    // Throws ClassCastException for any driver that is not an LLDBDriver.
    driver as LLDBDriver
    // One default command context is built once and reused for every path.
    val context = DebuggerCommandContext.Builder().build()

    val successfullyLoaded = mutableListOf<String>()
    val failedToLoad = mutableListOf<String>()

    // Pending virtual file system updates are flushed once, before any path is sent.
    ManagingFS.getInstance().flushPendingUpdates()
    natvisPaths.forEachIndexed { i, path ->
      progress?.fileLoadStarted(i, natvisPaths.size, path)
      val response = driver.executeDebuggerCommandWithOutput(context, """jb_renderers_load natvis "$path"""")

      // Any non-empty error text counts as failure, so each path lands in exactly one list, in
      // input order.
      if (response.error.isEmpty()) {
        successfullyLoaded.add(path)
      } else {
        failedToLoad.add(path)
      }
    }

    // An empty input list yields two empty lists.
    return NatvisLoader.LoadResult(successfullyLoaded, failedToLoad)
  }
}
