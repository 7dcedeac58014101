/*
 * Lets extensions registered under one extension point supply resolve configurations for library
 * files.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.psi.PsiFile

interface OCLibraryFileResolveConfigurationProvider {
  companion object {
    val EP_NAME = ExtensionPointName<OCLibraryFileResolveConfigurationProvider>("cidr.lang.libraryFileConfigurationProvider")

    @JvmStatic
    fun getConfigurations(file: PsiFile, progress: ProgressIndicator?): Collection<OCResolveConfiguration>? {
      // Providers are asked in extension-list order and the first non-null answer wins, even an
      // empty collection; null comes back only when every provider declines or none is registered.
      EP_NAME.extensionList.forEach { provider -> provider.getResolveConfigurations(file, progress)?.let { return it } }
      return null
    }
  }

  /**
   * Returns resolve configurations, or null if this provider can not resolve configurations for the given file.
   */
  fun getResolveConfigurations(file: PsiFile, progress: ProgressIndicator?): Collection<OCResolveConfiguration>?
}
