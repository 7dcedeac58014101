// Stand-in for the Swift module engine's SdkInfo: the SDK and architecture a Swift module is resolved for.
package com.jetbrains.swift.codeinsight.resolve.module

data class SdkInfo(val sdk: String, val architecture: String)
