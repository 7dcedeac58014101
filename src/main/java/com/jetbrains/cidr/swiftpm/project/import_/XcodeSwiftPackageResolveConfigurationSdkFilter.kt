/*
 * Allows a resolve configuration for an Apple SDK only when the project's Xcode metadata lists
 * that SDK, and checks this on every call.
 */
package com.jetbrains.cidr.swiftpm.project.import_

import com.intellij.openapi.project.Project
import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.swiftpm.project.import_.SwiftPackageResolveConfigurationSdkFilter

class XcodeSwiftPackageResolveConfigurationSdkFilter : SwiftPackageResolveConfigurationSdkFilter {
  override fun shouldAddResolveConfigurationWithSdk(sdk: AppleSdkBase, project: Project): Boolean {
    return XcodeMetaData.getInstance(project).sdks.contains(sdk)
  }
}
