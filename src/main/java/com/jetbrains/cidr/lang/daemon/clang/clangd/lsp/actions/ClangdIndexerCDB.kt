package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.google.gson.GsonBuilder
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext
import com.jetbrains.cidr.lang.workspace.OCWorkspace

/**
 * Subclasses only decide where the finished compilation database goes. Collecting the entries is
 * fixed in actionPerformed.
 */
sealed class ClangdIndexerCDB : DumbAwareAction() {

  /**
   * Find the current project from [e]. Collect all source files of the configurations the clangd indexer works with.
   * For each file ask clangd for its compilation command ([ClangIdeFacade.getCompilationCommand]).
   * Files with identical PP defines share one macros file: when the defines map to a macros file other than
   * the default one, clangd is asked again with that file name.
   * The collected list is serialized to json and passed to [onCDBReady].
   */
  final override fun actionPerformed(e: AnActionEvent) {

    val project: Project = e.project ?: return
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: return
    // Without a started indexer there is no clangd to ask, so the action does nothing.
    val indexer = provider.ifStartedIndexer ?: return
    val clangIdeFacade: ClangIdeFacade = indexer.clangIdeFacade
    val urlConv: ClangUrlConverter = indexer.urlConverter
    val modulesContext: Cpp20ModulesContext = Cpp20ModulesContext.create(indexer.context)

    val jsonCommands = mutableListOf<JSONCommand>()
    // Maps each PP defines text to its macros file name. Insertion order is kept, so onCDBReady
    // sees define sets in the order first met.
    val macros2File = LinkedHashMap<String, String>()
    var macrosFileCounter = 1
    getProjectRoots(project).forEach { root ->
      val macrosFileDefaultName = "clion.macros.file${macrosFileCounter}"
      // Files clangd returns no command for get no database entry.
      val command = clangIdeFacade.getCompilationCommand(urlConv, project, root, macrosFileDefaultName, modulesContext) ?: return@forEach
      val resultCommand = command.ppDefines?.let {
        // Example: the first file's default is file1. Its defines are new, so the counter becomes
        // 2, they get file2, and clangd is asked again. If the next file has the same defines, its
        // default is file2, so its first command is reused.
        val macrosFileName = macros2File.computeIfAbsent(it) {
          ++macrosFileCounter
          "clion.macros.file${macrosFileCounter}"
        }
        when (macrosFileName) {
          macrosFileDefaultName -> command
          else -> clangIdeFacade.getCompilationCommand(urlConv, project, root, macrosFileName, modulesContext)!!
        }
      } ?: command
      val jsonCommand = JSONCommand(
        resultCommand.ccParams.directory,
        renderCommandLine(resultCommand.ccParams.commandLine),
        urlConv.fromUri(resultCommand.ccParams.uri))

      jsonCommands.add(jsonCommand)
    }

    val gson = GsonBuilder().setPrettyPrinting().create()
    val jsonCDB = gson.toJson(jsonCommands)
    onCDBReady(project, jsonCDB, macros2File)
  }

  abstract fun onCDBReady(project: Project, jsonCDB: String, macros2File: Map<String, String>)

  private fun getProjectRoots(project: Project): Set<VirtualFile> {
    // The hash set drops files shared by several configurations. Its order is unspecified, so
    // entry order and macros file numbers may differ between runs.
    val sources = hashSetOf<VirtualFile>()
    for (config in OCWorkspace.getInstance(project).configurations) {
      sources.addAll(config.sources)
    }
    return sources
  }

  private fun renderCommandLine(commandLine: List<String>) = commandLine.joinToString(" ")

  data class JSONCommand(
    val directory: String,
    val command: String,
    val file: String)
}
