/*
 * Works out the resolve configuration, root file and language kind that clang needs for a file. It
 * first asks the resolve-root cache, but only once symbols are loaded. If any of the three values
 * is missing or that lookup throws, it falls back to the first including root that has a
 * preselected configuration. For a header root, the language kind comes from a project-wide count
 * of C and C++ sources, which is cached in the project's user data.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Key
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
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class ClangIdeFacadeUtil {

  companion object {

    val instance: ClangIdeFacadeUtil = ClangIdeFacadeUtil()

    /**
     * Holds the detected kind per project; it is written only while still unset, so the costly
     * scan normally runs once per project.
     */
    private val LANGUAGE_KIND_FOR_H_KEY: Key<OCLanguageKind> = Key.create("ClangIdeFacadeUtil.languageKindForH")
  }

  fun getResolveInfoForFile(project: Project, ocFile: OCPsiFile, vf: VirtualFile): ClangUtils.ResolveInfo? {
    var configuration: OCResolveConfiguration? = null
    var rootVirtualFile: VirtualFile? = null
    var languageKind: OCLanguageKind? = null

    var guessed = false

    if (FileSymbolTablesCache.areSymbolsLoaded(project)) {
      try {
        val rrAndConfig = OCResolveRootAndConfigurationCache
          .getInstance(project)
          .getResolveRootAndActiveConfiguration(vf)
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

    // Fall back to the first including root that has a preselected configuration
    if (configuration == null || rootVirtualFile == null || languageKind == null) {
      // Only the first root with a non-null preselected configuration is used; if no root has one,
      // the values stay unset and the method returns null.
      for (root in OCImportGraph.getInstance(project).findAllRootsThatInclude(vf, false)) {
        val conf = OCResolveConfigurations.getPreselectedConfiguration(root, project)
        if (conf != null) {
          configuration = conf
          rootVirtualFile = root
          languageKind = OCLanguageKindCalculator.calculateMinimalKindByExtension(project, root.name)

          val extension = root.extension?.lowercase(Locale.ENGLISH)
          if ("h" == extension) {
            var defaultKind = project.getUserData(LANGUAGE_KIND_FOR_H_KEY)
            if (defaultKind == null) {
              defaultKind = detectMostFrequentSourcesKind(project)
              // Checks again before storing, so a value put there while the scan ran is kept; if
              // the scan found nothing, nothing is cached and the next call scans again.
              if (defaultKind != null && project.getUserData(LANGUAGE_KIND_FOR_H_KEY) == null) {
                project.putUserData(LANGUAGE_KIND_FOR_H_KEY, defaultKind)
              }
            }
            if (defaultKind != null) {
              languageKind = defaultKind
            }
          }

          // Marks the result as guessed when the chosen configuration does not list the root
          // itself as a source file.
          guessed = !conf.hasSourceFile(root)
          break
        }
      }
    }

    return if (configuration != null && rootVirtualFile != null && languageKind != null)
      ClangUtils.ResolveInfo(configuration, rootVirtualFile, languageKind, guessed)
    else
      null
  }


  /**
   * Counts C and C++ sources under the project directory; C++ wins only on a strict majority, so 5
   * C++ and 5 C files give C. Returns null without a project directory or when no source was
   * counted.
   */
  private fun detectMostFrequentSourcesKind(project: Project): OCLanguageKind? {
    val projectDir = ProjectUtil.guessProjectDir(project)
    if (projectDir != null) {
      val timestamp = System.currentTimeMillis()

      // Atomic counters serve as mutable totals that the anonymous visitor can update.
      val cppCounter = AtomicInteger(0)
      val cCounter = AtomicInteger(0)

      FileUtil.visitFiles(projectDir.toNioPath().toFile(), object : Processor<File> {
        override fun process(file: File): Boolean {
          ProgressManager.checkCanceled()
          val name = file.name.lowercase(Locale.ENGLISH)

          // Skip CMake compiler identification sources
          if (!name.startsWith("cmakecxxcompilerid") && !name.startsWith("cmakeccompilerid")) {
            if (isCppSource(name)) {
              cppCounter.incrementAndGet()
            }
            else if (isCSource(name)) {
              cCounter.incrementAndGet()
            }
          }

          // Stop scanning after 3 seconds
          return System.currentTimeMillis() - timestamp < 3000
        }
      })

      if (cppCounter.get() == 0 && cCounter.get() == 0) {
        return null
      }

      return if (cppCounter.get() > cCounter.get()) CLanguageKind.CPP else CLanguageKind.C
    }

    return null
  }

  /**
   * Names are already lowercased, so "Main.CPP" matches; headers are not counted.
   */
  private fun isCppSource(name: String): Boolean {
    return StringUtils.endsWith(name, ".c++") ||
           StringUtils.endsWith(name, ".cc") ||
           StringUtils.endsWith(name, ".cpp") ||
           StringUtils.endsWith(name, ".cxx")
  }

  private fun isCSource(name: String): Boolean {
    // A ".cc" name does not end with ".c", so C++ files are never counted here.
    return StringUtils.endsWith(name, ".c")
  }
}
