/*
 * Derives the computed settings for each compiler-settings entry of a configuration: a caching key
 * from a shared settings pool, an indexing-cluster key from an MD5 hash of the merged settings,
 * and header search roots. The root map, digest and pool live on the instance, so repeated calls
 * to calculate share them, and each distinct search path gets one root object across all calls.
 * After the per-entry pass, the set of enabled languages is stored on the data.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.io.DigestUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.model.StoredSettingsPool
import com.jetbrains.cidr.lang.workspace.model.cachingKeyOf

internal class SettingsCalculator(
  private val project: Project,
  private val filePointers: OCWorkspaceFilePointers,
) {
  private val _headersSearchRoots = HashMap<HeadersSearchPath, HeadersSearchRoot>()
  /**
   * Counts distinct search paths seen across every calculate call so far, because the map is never
   * cleared.
   */
  val uniqueHeaderPaths get() = _headersSearchRoots.size
  private val settingsClusterCalculator = ClusterCalculator()
  private val digest = DigestUtil.md5()
  private val compilerSettingsMap = StoredSettingsPool()

  fun calculate(data: ConfigurationData): Int {
    var configurationCount = 0

    // The returned count is the number of entries processed; if cancellation throws midway,
    // entries already handled keep their newly set fields.
    data.collectCompilerSettings().forEach { settingsData ->
      ProgressManager.checkCanceled()
      configurationCount++

      settingsData.originalSettings.calculatedCompilerKey = CompilerSettingsKey(
        cachingKeyOf(settingsData.languageKind, settingsData.mergedSettings, compilerSettingsMap)
      )

      // Equal digest input yields an equal key, and the hex form of the 16-byte MD5 result is a
      // 32-character string.
      settingsClusterCalculator.calculateCluster(settingsData.mergedSettings, digest)
      settingsData.originalSettings.calculatedIndexingCluster =
        CompilerSettingsKey(StringUtil.toHexString(digest.digest()))
      digest.reset()

      // header roots are shared between configurations with the same search path
      val calculatedRoots = settingsData.originalSettings.headerSearchPaths?.let { headerSearchPaths ->
        val headersSearchRoots = ArrayList<HeadersSearchRoot>(headerSearchPaths.size)

        // A null path list leaves calculatedHeadersSearchRoots null, while an empty list still
        // goes through HeadersSearchRoots.create with no roots.
        for (path in headerSearchPaths) {
          // A path repeated within one list adds the same root object twice.
          headersSearchRoots.add(
            _headersSearchRoots.computeIfAbsent(path) { createHeadersSearchRoot(project, path, filePointers) }
          )
        }

        HeadersSearchRoots.create(headersSearchRoots)
      }

      settingsData.originalSettings.calculatedHeadersSearchRoots = calculatedRoots
    }

    // Union of languages with custom settings and each source file's language, so a language named
    // by several sources appears once.
    data.calculatedEnabledLanguages = HashSet<OCLanguageKind>().apply {
      data.languagesData.forEach { (langKind, settings) ->
        if (settings.hasCustomSettings()) {
          add(langKind)
        }
      }
      data.sourcesData.values.forEach { add(it.languageKind) }
    }

    return configurationCount
  }
}
