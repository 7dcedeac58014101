package com.jetbrains.cidr.xcode.frameworks.buildSystem

import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration

/**
 * The compilers whose settings a configuration built with the SDK shows: the compilers of the SDK
 * platform's specifications.
 */
@Suppress("UNUSED_PARAMETER")
fun collectConfigurationCompilers(configuration: XCBuildConfiguration, sdk: AppleSdk): List<AppleCompiler> =
  AppleCompiler.collect(sdk.platform.specifications)
