/*
 * Opens the clangd language service and its indexer under a read action, then defers the rest of
 * startup until the project's workspace is loaded. At that point it launches the inner
 * initialization in the scope held by the startup scope holder. In internal builds with a project
 * base path, it also reads a JSON list of compile commands from the project root. Each entry's
 * arguments are passed to ClangUtils.putCustomCommand. Read or parse failures are logged rather
 * than rethrown.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.JSONCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInitializationUtil
import com.jetbrains.cidr.util.flushPendingVfsUpdates
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.readText
import kotlinx.coroutines.launch

internal suspend fun initLanguageServices(
  project: Project,
  provider: ClangLanguageServiceProvider,
  service: ClangLanguageService,
  indexer: ClangdIndexerService,
  coroutineScopeHolder: ClangdStartupScopeHolder,
) {
  // Both services are opened together inside one read action, before any workspace-dependent work
  // is scheduled.
  readAction {
    ClangdStartupUtil.openAtService(project, service)
    ClangdStartupUtil.openAtService(project, indexer)
  }
  OCWorkspaceInitializationUtil.runWhenOrIfOCWorkspaceIsLoaded(project, provider) {
    // The launch returns at once, so the compile-command loading below does not wait for the inner
    // initialization to finish.
    coroutineScopeHolder.coroutineScope.launch {
      initLanguageServicesInner(project, service, indexer)
    }

    val path = project.basePath
    // Both conditions must hold: outside internal builds, or when the project has no base path, no
    // file is read.
    if (application.isInternal && path != null) {
      val clangdCmdPath = Paths.get(path, "clion_compile_commands.json")
      flushPendingVfsUpdates(clangdCmdPath)
      if (Files.exists(clangdCmdPath)) {
        try {
          val jsonCommands: List<JSONCommand> = Gson().fromJson(
            clangdCmdPath.readText(), JSONCommand.LIST_TYPE_TOKEN.type
          )
          for (jsonCommand in jsonCommands) {
            val commandAsArgs = jsonCommand.commandAsArgs
            ClangUtils.putCustomCommand(project, jsonCommand.file, commandAsArgs)
            // Each entry also produces a second call under this fixed key, so a list of three
            // commands makes six calls in total.
            ClangUtils.putCustomCommand(project, "UseThisCommandToParseHeaders", commandAsArgs)
          }
        } catch (e: IOException) {
          logger.error(e)
        } catch (e: JsonParseException) {
          logger.error(e)
        }
      }
    }
  }
}
