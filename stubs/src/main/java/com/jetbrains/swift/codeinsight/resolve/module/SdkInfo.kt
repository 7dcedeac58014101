// Stand-in for the Swift module engine's SdkInfo: the SDK and architecture a Swift module is resolved for.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.util.Version

data class SdkInfo(val sdkName: String,
                   val sdkTypeName: String,
                   val architecture: String,
                   val homePath: String,
                   val sdkVersion: Version,
                   val sdkVariant: String?,
                   val defaultLLVMTargetTripleBase: String) {
  /** The SDK's name, as SDKs are looked up by. */
  val sdk: String
    get() = sdkName
}
