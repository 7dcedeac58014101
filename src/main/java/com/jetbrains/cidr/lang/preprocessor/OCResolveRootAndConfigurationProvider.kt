/*
 * Declares an extension point whose providers try to infer a resolve root and configuration for a
 * file, plus a static helper that asks the registered providers in turn.
 */
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface OCResolveRootAndConfigurationProvider {
  fun infer(file: VirtualFile, project: Project): OCResolveRootAndConfiguration?

  companion object {
    val EP_NAME = ExtensionPointName.create<OCResolveRootAndConfigurationProvider>("cidr.lang.ocResolveRootAndConfigurationProvider")

    @JvmStatic
    fun inferResolveRootAndConfiguration(file: VirtualFile, project: Project): OCResolveRootAndConfiguration? {
      // Providers are asked in extension-list order and the first non-null answer wins; null means
      // no provider could infer one.
      for (ep in EP_NAME.extensionList) {
        val rootAndConfig = ep.infer(file, project)
        if (rootAndConfig != null) return rootAndConfig
      }
      return null
    }
  }
}
