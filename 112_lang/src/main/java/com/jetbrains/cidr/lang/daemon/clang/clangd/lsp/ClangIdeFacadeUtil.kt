/*
 * Works out the resolve information for a file: configuration, root file, language kind and a
 * guessed flag. It prefers the cached resolve root and active configuration once symbol tables are
 * loaded. Otherwise it falls back to the first including root that has a preselected
 * configuration. For a header root, the language kind becomes the kind most common among project
 * sources. That kind comes from a time-limited directory scan and is cached per project in two
 * volatile fields, which are updated together under the instance lock.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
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
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class ClangIdeFacadeUtil {
  companion object {
    /**
     * One instance per process; the cached header kind below belongs to the project it was detected for.
     */
    private val instance = ClangIdeFacadeUtil()

    fun getInstance(): ClangIdeFacadeUtil = instance
  }

  /**
   * Valid only while myLanguageKindForHProject refers to the same project; read and written under
   * synchronized(this) together with it.
   */
  @Volatile
  private var myLanguageKindForH: OCLanguageKind? = null

  /**
   * Held weakly, so a collected project reads as a cache miss and forces a new scan.
   */
  @Volatile
  private var myLanguageKindForHProject: WeakReference<Project>? = null

  fun getResolveInfoForFile(project: Project,
                            ocFile: OCPsiFile,
                            vf: VirtualFile): ClangUtils.ResolveInfo? {
    var configuration: OCResolveConfiguration? = null
    var rootVirtualFile: VirtualFile? = null
    var languageKind: OCLanguageKind? = null
    var guessed = false

    // Any failure other than cancellation clears all three values, so the fallback below runs.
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
        // ignore
        configuration = null
        rootVirtualFile = null
        languageKind = null
      }
    }

    // fall back to the preselected configuration of the first root that includes the file
    if (configuration == null || rootVirtualFile == null || languageKind == null) {
      // Roots without a preselected configuration are skipped; the first root that has one is used
      // and the loop ends.
      val roots = OCImportGraph.getInstance(project).findAllRootsThatInclude(vf, false)
      for (root in roots) {
        val conf: OCResolveConfiguration = OCResolveConfigurations.getPreselectedConfiguration(root, project)
                                           ?: continue

        configuration = conf
        rootVirtualFile = root
        languageKind = OCLanguageKindCalculator.calculateMinimalKindByExtension(project, root.name)

        val extension = root.extension?.toLowerCase(Locale.ENGLISH)

        // The extension was lower-cased, so "H" matches too. If detection finds no sources, the
        // extension-based kind stays.
        if ("h" == extension) {
          var defaultKind = synchronized(this) {
            if (myLanguageKindForHProject?.get() === project) myLanguageKindForH else null
          }

          // The scan runs outside the lock, so concurrent callers may each scan and store their
          // own result.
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

        // Marked guessed when the root is not itself a source file of the configuration.
        guessed = !conf.hasSourceFile(root)

        break
      }
    }

    return if (configuration != null && rootVirtualFile != null && languageKind != null)
      ClangUtils.ResolveInfo(configuration, rootVirtualFile, languageKind, guessed)
    else
      null
  }

  /**
   * Counts C++ and C sources under the guessed project directory. It returns null when there is no
   * directory or no sources. Ties go to C: 4 and 4 gives C, 5 C++ against 4 C gives CPP.
   */
  private fun detectMostFrequentSourcesKind(project: Project): OCLanguageKind? {
    val projectDir = ProjectUtil.guessProjectDir(project) ?: return null

    val timestamp = System.currentTimeMillis()
    val cppCounter = AtomicInteger(0)
    val cCounter = AtomicInteger(0)

    // The visitor's boolean result controls continuation, so after 3 seconds the scan stops and
    // counts may cover only part of the tree.
    FileUtil.visitFiles(projectDir.toNioPath().toFile()) { f ->
      ProgressManager.checkCanceled()

      val name = f.name.toLowerCase(Locale.ENGLISH)

      // CMake compiler-identification sources are excluded from both counts.
      if (!name.startsWith("cmakecxxcompilerid") && !name.startsWith("cmakeccompilerid")) {
        if (isCppSource(name)) {
          cppCounter.incrementAndGet()
        }
        else if (isCSource(name)) {
          cCounter.incrementAndGet()
        }
      }

      // keep visiting for at most 3 seconds
      System.currentTimeMillis() - timestamp < 3000
    }

    return when {
      cppCounter.get() == 0 && cCounter.get() == 0 -> null
      cppCounter.get() > cCounter.get() -> CLanguageKind.CPP
      else -> CLanguageKind.C
    }
  }

  /**
   * Callers pass lower-cased names, so ".CPP" also counts.
   */
  private fun isCppSource(name: String): Boolean = name.endsWith(".cc") || name.endsWith(".c++") || name.endsWith(".cxx") || name.endsWith(".cpp")

  private fun isCSource(name: String): Boolean = name.endsWith(".c")
}
