/*
 * Defines an extension point through which plugins report the toolchain tied to a resolve
 * configuration. The companion asks the registered providers in order and returns the first
 * non-null answer, or null if none answers.
 */
package com.jetbrains.cidr.cpp.toolchains.project

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import org.jetbrains.annotations.ApiStatus
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Supplies the name of the toolchain associated with a resolve configuration.
 */
@ApiStatus.Internal
interface OCResolveConfigurationToolchainProvider {
  @RequiresReadLock
  fun getAssociatedToolchainNameInfo(configuration: OCResolveConfiguration): ToolchainQueryResult?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OCResolveConfigurationToolchainProvider> = ExtensionPointName.create<OCResolveConfigurationToolchainProvider>("clion.toolchains.resolveConfigurationToolchainProvider")

    @JvmStatic
    fun getAssociatedToolchain(configuration: OCResolveConfiguration): ToolchainQueryResult? =
      EP_NAME.extensionList
        .map { it.getAssociatedToolchainNameInfo(configuration) }
        .firstOrNull { it != null }

  }
}
