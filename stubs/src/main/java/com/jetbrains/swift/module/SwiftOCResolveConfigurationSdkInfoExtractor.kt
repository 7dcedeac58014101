// Stand-in for the Swift language engine's SwiftOCResolveConfigurationSdkInfoExtractor: which Apple SDK and
// architecture a resolve configuration is for.
package com.jetbrains.swift.module

import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

interface SwiftOCResolveConfigurationSdkInfoExtractor {
  fun extractSdk(resolveConfiguration: OCResolveConfiguration): AppleSdkBase?

  fun extractArchitecture(resolveConfiguration: OCResolveConfiguration): ArchitectureValue?
}
