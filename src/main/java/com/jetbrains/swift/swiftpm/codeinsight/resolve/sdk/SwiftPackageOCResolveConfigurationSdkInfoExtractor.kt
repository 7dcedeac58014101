/*
 * Looks up the Apple SDK and architecture for a resolve configuration by parsing its unique id
 * through SwiftPackageManagerResolveConfigurationHelper. The SDK is matched against the Swift SDKs
 * that AppleSdkManagerBase knows about.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.sdk

import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.AppleSdkManagerBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper

internal class SwiftPackageOCResolveConfigurationSdkInfoExtractor : SwiftOCResolveConfigurationSdkInfoExtractor {
    override fun extractSdk(resolveConfiguration: OCResolveConfiguration): AppleSdkBase? {
        val sdkId = SwiftPackageManagerResolveConfigurationHelper.sdkId(resolveConfiguration.uniqueId)

        // The first Swift SDK whose uniqueID equals the parsed id is returned, or null when none
        // matches.
        return AppleSdkManagerBase.getInstance().swiftSdks.firstOrNull { it.uniqueID == sdkId }
    }

    override fun extractArchitecture(resolveConfiguration: OCResolveConfiguration): ArchitectureValue? {
        // If the unique id carries no architecture id, there is nothing to create, so this returns
        // null early.
        val architectureId = SwiftPackageManagerResolveConfigurationHelper.architectureId(resolveConfiguration.uniqueId) ?: return null

        return ArchitectureValue.create(architectureId)
    }
}
