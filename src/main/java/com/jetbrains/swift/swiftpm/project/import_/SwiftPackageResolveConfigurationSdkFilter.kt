/*
 * Declares an extension point that lets plugins veto Apple SDKs when resolve configurations are
 * created, with a companion helper that asks every registered filter.
 */
package com.jetbrains.swift.swiftpm.project.import_

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.apple.sdk.AppleSdkBase

/**
 * Filters SDKs that can be used to create a resolve configuration.
 */
interface SwiftPackageResolveConfigurationSdkFilter {

  companion object {
    private val EP: ExtensionPointName<SwiftPackageResolveConfigurationSdkFilter> = ExtensionPointName("swift.packageManager.resolve.sdkFilter")

    fun shouldAddResolveConfigurationWithSdk(sdk: AppleSdkBase, project: Project): Boolean {
      // allMatch is true on an empty stream, so every SDK is accepted when no filter is
      // registered, and a single false from any filter rejects it.
      return EP.extensions().allMatch { it.shouldAddResolveConfigurationWithSdk(sdk, project) }
    }
  }

  fun shouldAddResolveConfigurationWithSdk(sdk: AppleSdkBase, project: Project): Boolean
}
