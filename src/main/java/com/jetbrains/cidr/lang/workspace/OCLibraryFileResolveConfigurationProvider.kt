package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.psi.PsiFile

interface OCLibraryFileResolveConfigurationProvider {

  /**
   * Finds a proper resolve configurations for the [file].
   */
  fun getResolveConfigurations(file: PsiFile, progress: ProgressIndicator?): Collection<OCResolveConfiguration>?

  companion object {

    private val EP_NAME: ExtensionPointName<OCLibraryFileResolveConfigurationProvider> =
      ExtensionPointName("cidr.lang.libraryFileConfigurationProvider")

    /**
     * @return resolve configurations from the first provider that returns non-null, or null if providers returned nulls only.
     */
    @JvmStatic
    fun getConfigurations(file: PsiFile, progress: ProgressIndicator?): Collection<OCResolveConfiguration>? {
      // Providers are asked in extension order. The first non-null result is returned, even an
      // empty collection, and later providers are not consulted.
      for (provider in EP_NAME.extensionList) {
        provider.getResolveConfigurations(file, progress)?.let {
          return it
        }
      }
      return null
    }
  }
}
