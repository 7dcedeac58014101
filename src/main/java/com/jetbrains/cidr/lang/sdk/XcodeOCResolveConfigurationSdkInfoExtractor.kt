/*
 * Supplies the SDK and architecture for a resolve configuration from its Xcode build settings;
 * both methods return null when no build settings are found.
 */
package com.jetbrains.cidr.lang.sdk

import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor

class XcodeOCResolveConfigurationSdkInfoExtractor : SwiftOCResolveConfigurationSdkInfoExtractor {
  override fun extractSdk(resolveConfiguration: OCResolveConfiguration): AppleSdkBase? =
    XcodeMetaData.getBuildSettings(resolveConfiguration)?.baseSdk

  override fun extractArchitecture(resolveConfiguration: OCResolveConfiguration): ArchitectureValue? {
    val productArchitectures = XcodeMetaData.getBuildSettings(resolveConfiguration)?.productArchitectures
    // minOrNull picks the smallest value by ArchitectureValue's ordering, so several architectures
    // yield one stable choice; an empty list gives null.
    return productArchitectures?.minOrNull()
  }
}
