/*
 * Copies bundled clang tools into a WSL distribution and publishes a context for that distribution
 * through a shared state flow. execute calls prepare, which shows background progress and runs the
 * blocking copy and the distribution lookup on the IO dispatcher, then wraps the context and emits
 * it. The copy is skipped when the target directory already exists. If the copy fails, the partial
 * directory is deleted so that a later run starts over.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.execution.ExecutionException
import com.intellij.execution.wsl.WSLCommandLineOptions
import com.intellij.execution.wsl.WslDistributionManager
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.system.CpuArch
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.SuspendableTask
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

internal class PrepareWslTask(val wslId: String,
                              val project: Project,
                              val resultFlow: MutableStateFlow<WslContextValue?>
): SuspendableTask {
  /**
   * The cast assumes the other task is also a PrepareWslTask; it is cancelled only when it targets
   * another distribution id.
   */
  override fun shouldCancel(other: SuspendableTask): Boolean = wslId != (other as PrepareWslTask).wslId

  override suspend fun execute() {
    val context = prepare(wslId, project)
    val value = WslContextValue(context)
    // A null context from an empty id is still wrapped and emitted, so collectors always receive a
    // value for each run.
    resultFlow.emit(value)
    return
  }

  companion object {
    private suspend fun prepare(wslId: String, project: Project): WslContext? {
      log.trace("preparing WSL tools for $wslId")
      // An empty id returns before any progress indicator is shown.
      if (wslId.isEmpty()) {
        return null
      }
      return withBackgroundProgress(project, ClangdBundle.message("clang.preparing.binaries.in.wsl")) {
        withContext(Dispatchers.IO) {
          blockingContext {
            prepareClangBinariesInsideWsl(wslId)
          }

          // If cancellation arrives after the copy, the distribution lookup is skipped and nothing
          // is emitted.
          checkCanceled()

          blockingContext {
            val dist = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslId)
            WslContext(wslId, dist.mntRoot, dist)
          }
        }
      }
    }

    /*
     * Copies the bundled clang tools into the WSL distribution unless the target directory already exists.
     */
    internal fun prepareClangBinariesInsideWsl(wslMsId: String) {
      val uncPrefix = ClangUtils.getSystemIndependentUNCPrefix()
      val tmpWslClangdPath = uncPrefix + wslMsId + ClangUtils.getWslClangdDirPath()
      // The existence check covers only the directory; a copy that fails or is interrupted removes
      // the directory, so the next run copies again.
      val needToCopy = !FileUtil.exists(tmpWslClangdPath)

      log.info("Clangd destination path: $tmpWslClangdPath")
      if (!needToCopy) {
        log.info("Clangd in WSL has the latest version")
        return
      }

      log.info("Need to copy clangd to WSL")
      var copied = false
      try {
        // Clean up the directories with the same prefix
        File(uncPrefix + wslMsId + "/tmp").listFiles()?.let {
          val clangdDirPrefix = FileUtil.toSystemDependentName(uncPrefix + wslMsId + "/tmp/clangd")
          for (f in it) {
            // Matching is by path-string prefix, so every /tmp entry whose name starts with clangd
            // is deleted, files included.
            if (f.path.startsWith(clangdDirPrefix)) {
              FileUtil.delete(f)
            }
          }
        }

        // Directory with the bundled native tools
        val clangdParentDir = ClangUtils.getBuiltinClangToolPath("clangd").parentFile.parentFile.parentFile.parentFile
        log.info("Copying clangd directory content to WSL...")
        // Arm64 hosts copy wsl/aarch64; every other architecture copies wsl/x64.
        FileUtil.copyDirContent(File(clangdParentDir, "wsl/${if (CpuArch.isArm64()) "aarch64" else "x64"}"), File(tmpWslClangdPath))

        // Add execute permission
        makeClangToolsExecutableInsideWSL(wslMsId)
        // Set only after chmod succeeds, so an exception from cleanup, copy or chmod leaves it
        // false.
        copied = true
        log.info("Copying clangd directory content to WSL is succesfully complete.")
      } finally {
        if (!copied) {
          FileUtil.delete(File(tmpWslClangdPath))
        }
        log.info("Copying clangd to WSL is finished.")
      }
    }

    @Throws(ExecutionException::class)
    private fun makeClangToolsExecutableInsideWSL(wslMsId: String) {
      val wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId)

      // Runs each chmod as root with a 5000 ms timeout, because the copied files may lack
      // permission changes for the default user.
      val wslOptions = WSLCommandLineOptions().apply { sudo = true }
      log.info("giving exec permissions to WSL tools...")
      // Makes three files executable, clangd, clazy-standalone and clang-tidy under bin, with one
      // WSL call each.
      listOf("clangd", "clazy-standalone", "clang-tidy").map { "bin/$it" }.forEach { executable ->
        wslDistribution.executeOnWsl(listOf("chmod", "+x", ClangUtils.getWslClangdDirPath() + "/" + executable),
                                     wslOptions, 5000, null)
      }
    }
  }
}
