/*
 * Builds a profile name from a build configuration, adding "-toolchain" when CMakeSettings allows
 * it, so Debug and MinGW give Debug-MinGW.
 */
package com.jetbrains.cidr.cpp.cmake

internal object GenerateProfileName : (String, String?) -> String by {
  buildConfiguration: String,
  toolchainName: String? ->

  when {
    CMakeSettings.shouldIncludeToolchainNameIntoProfileName(toolchainName) -> "$buildConfiguration-$toolchainName"
    else -> buildConfiguration
  }
}
