package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/** Adds header search roots to look for module maps in, beyond those a configuration names. */
interface ModuleMapSearchRootProvider {
  fun getExtraHeaderSearchRoots(configuration: OCResolveConfiguration): List<HeadersSearchRoot>

  companion object {
    private val EP_NAME: ExtensionPointName<ModuleMapSearchRootProvider> =
      ExtensionPointName("cidr.lang.moduleMapSearchRootProvider")

    /** The roots of every registered provider, in extension order. */
    fun getExtraHeaderSearchRoots(configuration: OCResolveConfiguration): List<HeadersSearchRoot> =
      EP_NAME.extensionList.flatMap { it.getExtraHeaderSearchRoots(configuration) }
  }
}
