/*
 * Searches the project's C++ sources for the word "module" and registers each hit that is not yet
 * a known module as a module without a compile command, then rebuilds the module map. The search
 * runs on the IO dispatcher inside a read action, and raw index data is accepted even in dumb
 * mode.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.find.TextSearchService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processors
import com.intellij.util.indexing.DumbModeAccessType
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.OnlyCppSourcesScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScanIndexEvent(project: Project) : ClangScanEvent(project) {
  override suspend fun doScan() {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return

    // do search "module" word in project

    val (hits, result) = withContext(Dispatchers.IO) {
      readAction {
        DumbModeAccessType.RAW_INDEX_DATA_ACCEPTABLE.ignoreDumbMode(
          ThrowableComputable<Pair<List<VirtualFile>, TextSearchService.TextSearchResult>, RuntimeException> {
            val hits = mutableListOf<VirtualFile>()
            // processFilesWithText fills hits through a cancelable collector and also returns a
            // status, which decides whether the hits are used.
            val result: TextSearchService.TextSearchResult = TextSearchService.getInstance().processFilesWithText(
              "module",
              Processors.cancelableCollectProcessor(hits),
              OnlyCppSourcesScope(GlobalSearchScope.projectScope(project))
            )
            hits to result
          })
      }
    }

    // On NO_TRIGRAMS the collected hits are discarded and the module map is left as it was.
    if (result == TextSearchService.TextSearchResult.NO_TRIGRAMS) {
      return
    }

    for (vf in hits) {
      // Files already registered under their path are not added again.
      if (!myModulesState.hasCppModule(vf.path)) {
        CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, vf)
      }
    }
    // update
    CppModulesStateUtil.updateModuleMap(myModulesState, project)
  }
}
