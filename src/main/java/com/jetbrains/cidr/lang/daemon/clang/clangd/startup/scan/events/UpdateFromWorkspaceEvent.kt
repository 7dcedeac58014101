/*
 * Walks the sources of every workspace configuration and records each C++20 module it can fully
 * resolve in the shared module state, then rebuilds the module map if anything was added. It
 * returns early when modules are disabled or the clangd language service is not available. For
 * each candidate file, the module name is parsed from its document inside a read action. The
 * compile command is then requested from the clang IDE facade and awaited. A module is added only
 * when both the name and the command are found.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.util.waitCancelAware
import java.util.concurrent.ExecutionException

class UpdateFromWorkspaceEvent(project: Project) : ClangScanEvent(project) {

  override suspend fun doScan() {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return

    checkCanceled()
    val lsProvider = ClangLanguageServiceProvider.getProvider(project)
    if (lsProvider == null) {
      ClangUtils.LOG.warn("ClangLanguageServiceProvider not found")
      return
    }
    val languageService = lsProvider.getIfStarted()
    // A missing service is logged only at debug level, while a missing provider is logged as a
    // warning.
    if (languageService == null) {
      ClangUtils.LOG.debug("ClangLanguageService not found")
      return
    }
    val allSources: MutableSet<String> = LinkedHashSet<String>();
    var modulesPerRun = false  // set once a module was added; the module map is updated only then

    val converter = languageService.getUrlConverter();
    // One modules context and one interner are built before the loop and shared by every
    // compile-command request in this run.
    val cpp20ModulesContext = Cpp20ModulesContext(languageService.getContext().cpp20ModuleMapPath, languageService.getContext().cpp20ModulesPath, languageService.getContext().moduleMapPath);
    val interner = OCWorkspaceInterner();

    for (config in OCWorkspace.getInstance(project).configurations) {
      for (f in config.getSources()) {
        // try to find module for file
        val filePath: String = f.getName()
        // Only the first source with a given path is processed; later ones from any configuration
        // are skipped.
        if (!allSources.add(f.getPath())) continue

        val compilerSettings = config.getCompilerSettings(CLanguageKind.CPP, f)
        val compilerFeatures = compilerSettings.getCompilerFeatures()
        // The safe cast makes a missing or non-Boolean feature value count as "not a module", so
        // the file-name check is the only remaining way for such a file to qualify.
        val isCpp20Module = compilerFeatures[OCCompilerFeatures.IS_MODULE] as? Boolean

        if (isCpp20Module == true || CppModulesStateUtil.isCpp20ModuleFile(filePath)) {

          // get module name and compile command

          val moduleName: String? = readAction {
            // If no document can be loaded for the file, the module name is null and the file is
            // not added.
            val document = FileDocumentManager.getInstance().getDocument(f) ?: return@readAction null
            CppModulesStateUtil.getModuleName(document.immutableCharSequence, Ref())
          }

          val compileCommand: ClangdCompilationCommand? = try {
            languageService
              .getClangIdeFacade().getCompilationCommandAsync(converter, project, f, "", cpp20ModulesContext, interner).waitCancelAware("compilation command")
          } catch (ex: ExecutionException) {
            ClangUtils.LOG.error(ex)
            null
          }

          if (moduleName != null && compileCommand != null) {
            modulesPerRun = true
            val module = Cpp20Module(moduleName, compileCommand.ccParams, compileCommand.ppDefines, f.getPath(), false)
            myModulesState.addCppModule(module)
          }
        }
      }
    }
    if (modulesPerRun) {
      CppModulesStateUtil.updateModuleMap(myModulesState, project)
    }
  }
}
