// Stand-in for the Swift language engine's SwiftOCResolveConfigurationSdkInfoExtractor: which Apple SDK and
// architecture a resolve configuration is for.
package com.jetbrains.swift.module

import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

interface SwiftOCResolveConfigurationSdkInfoExtractor {
  fun extractSdk(resolveConfiguration: OCResolveConfiguration): AppleSdkBase?

  fun extractArchitecture(resolveConfiguration: OCResolveConfiguration): ArchitectureValue?

  companion object {
    val EP_NAME: ExtensionPointName<SwiftOCResolveConfigurationSdkInfoExtractor> =
      ExtensionPointName.create("swift.resolveConfigurationSdkInfoExtractor")

    // The first registered extractor that knows the configuration answers.
    fun getSdk(configuration: OCResolveConfiguration): AppleSdkBase? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.extractSdk(configuration) }

    fun getArchitecture(configuration: OCResolveConfiguration): ArchitectureValue? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.extractArchitecture(configuration) }
  }
}
