/*
 * Works out how clang should treat a file by finding its resolve configuration, its root file and
 * its language kind. It uses the active configuration from the resolve cache when symbols are
 * loaded. Otherwise it walks the import graph to the first including root that has a preselected
 * configuration. When that root is a header, the kind is taken from whichever of C or C++ sources
 * is more common in the project directory. That scan is cached per project in the two volatile
 * fields under a lock on the instance.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfigurationCache
import com.jetbrains.cidr.lang.psi.OCPsiFile
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import org.apache.commons.lang3.StringUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class ClangIdeFacadeUtil {

  /**
   * Caches the dominant source kind for header roots of the project it was detected for. Only
   * non-null results are stored, so a project with no C or C++ sources is rescanned on each call.
   */
  @Volatile
  private var myLanguageKindForH: OCLanguageKind? = null

  /**
   * Weak, so caching a kind does not keep a closed project in memory. Once the project is
   * collected, the identity check fails and the next header lookup rescans.
   */
  @Volatile
  private var myLanguageKindForHProject: WeakReference<Project>? = null

  fun getResolveInfoForFile(project: Project, ocFile: OCPsiFile, vf: VirtualFile): ClangUtils.ResolveInfo? {
    var configuration: OCResolveConfiguration? = null
    var rootVirtualFile: VirtualFile? = null
    var languageKind: OCLanguageKind? = null
    var guessed = false
    // Before symbols are loaded, the cache lookup is skipped and the import-graph fallback below
    // is used.
    if (FileSymbolTablesCache.areSymbolsLoaded(project)) {
      try {
        val rrAndConfig = OCResolveRootAndConfigurationCache.getInstance(project).getResolveRootAndActiveConfiguration(vf)
        configuration = rrAndConfig.configuration
        rootVirtualFile = rrAndConfig.rootFile
        languageKind = ocFile.kind
      }
      catch (ex: ProcessCanceledException) {
        throw ex
      }
      catch (thr: Throwable) {
        configuration = null
        rootVirtualFile = null
        languageKind = null
      }
    }
    if (configuration == null || rootVirtualFile == null || languageKind == null) {
      val roots = OCImportGraph.getInstance(project).findAllRootsThatInclude(vf, false)
      // Roots are tried in the order returned, and the first one with a preselected configuration
      // wins.
      for (root in roots) {
        configuration = OCResolveConfigurations.getPreselectedConfiguration(root, project)
        if (configuration != null) {
          rootVirtualFile = root
          languageKind = OCLanguageKindCalculator.calculateMinimalKindByExtension(project, root.name)
          val extension = root.extension?.lowercase(Locale.ENGLISH)
          if ("h" == extension) {
            // A .h extension cannot tell C from C++, so the project's most frequent source kind is
            // used. Racing threads may each scan; the kind is kept with the project it belongs to.
            var defaultKind = synchronized(this) {
              if (myLanguageKindForHProject?.get() === project) myLanguageKindForH else null
            }
            if (defaultKind == null) {
              defaultKind = detectMostFrequentSourcesKind(project)
              if (defaultKind != null) {
                synchronized(this) {
                  myLanguageKindForH = defaultKind
                  myLanguageKindForHProject = WeakReference(project)
                }
              }
            }
            if (defaultKind != null) {
              languageKind = defaultKind
            }
          }
          // Marks the result as guessed when the chosen configuration does not list the root as
          // one of its own sources.
          guessed = !configuration.hasSourceFile(root)
          break
        }
      }
    }
    return if (configuration == null || rootVirtualFile == null || languageKind == null) {
      null
    }
    else ClangUtils.ResolveInfo(configuration, rootVirtualFile, languageKind, guessed)
  }

  /**
   * Counts C++ and C sources under the guessed project directory. Returns null if there is no
   * directory or no matching file. A tie goes to C; for example, 3 C++ files and 3 C files yield
   * C.
   */
  private fun detectMostFrequentSourcesKind(project: Project): OCLanguageKind? {
    val projectDir = project.guessProjectDir() ?: return null
    val timestamp = System.currentTimeMillis()
    val cppCounter = AtomicInteger(0)
    val cCounter = AtomicInteger(0)
    FileUtil.visitFiles(
      projectDir.toNioPath().toFile(),
      Processor { file: File ->
        ProgressManager.checkCanceled()
        val name = file.name.lowercase(Locale.ENGLISH)
        // Files whose names start with these CMake compiler-identification prefixes are left out
        // of both counts.
        if (!name.startsWith("cmakecxxcompilerid") && !name.startsWith("cmakeccompilerid")) {
          if (isCppSource(name)) {
            cppCounter.incrementAndGet()
          }
          else if (isCSource(name)) {
            cCounter.incrementAndGet()
          }
        }
        // stop scanning after three seconds
        System.currentTimeMillis() - timestamp < 3_000
      }
    )
    return if (cppCounter.get() == 0 && cCounter.get() == 0) {
      null
    }
    else if (cppCounter.get() > cCounter.get()) {
      CLanguageKind.CPP
    }
    else {
      CLanguageKind.C
    }
  }

  /**
   * Names are lowercased before this check, so an uppercase ".C" file is counted as C, not C++.
   */
  private fun isCppSource(name: String): Boolean =
    StringUtils.endsWith(name, ".c++") ||
    StringUtils.endsWith(name, ".cc") ||
    StringUtils.endsWith(name, ".cpp") ||
    StringUtils.endsWith(name, ".cxx")

  private fun isCSource(name: String): Boolean =
    StringUtils.endsWith(name, ".c")

  companion object {
    // A single shared instance, so only the most recently scanned project's header kind is cached.
    // Switching between projects triggers a rescan.
    val instance = ClangIdeFacadeUtil()
  }
}
