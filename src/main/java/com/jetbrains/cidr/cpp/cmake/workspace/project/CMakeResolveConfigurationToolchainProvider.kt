/*
 * Reports which toolchain a resolve configuration uses by finding its CMake configuration and
 * taking the toolchain name from that configuration's profile.
 */
package com.jetbrains.cidr.cpp.cmake.workspace.project

import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.project.OCResolveConfigurationToolchainProvider
import com.jetbrains.cidr.cpp.toolchains.project.ToolchainQueryResult
import com.jetbrains.cidr.lang.CidrProjectSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

class CMakeResolveConfigurationToolchainProvider : OCResolveConfigurationToolchainProvider {
  override fun getAssociatedToolchainNameInfo(configuration: OCResolveConfiguration): ToolchainQueryResult? {
    val project = configuration.project
    val cmakeWorkspace = CMakeWorkspace.getInstance(project)
    val cmakeConfig = cmakeWorkspace.getCMakeConfigurationFor(configuration)
    
    // If no CMake configuration matches, the default resolve context's profile is used, but only
    // when that setting is enabled. A missing profile on either path returns null.
    if (cmakeConfig != null) {
      val info = cmakeWorkspace.getProfileInfoFor(cmakeConfig) ?: return null
      return ToolchainQueryResult(info.profile.toolchainName)
    }
    
    if (CidrProjectSettings.isDefaultResolveContextEnabled()) {
      val defaultInfo = cmakeWorkspace.getProfileInfoForDefaultResolveConfiguration(configuration) ?: return null
      return ToolchainQueryResult(defaultInfo.profile.toolchainName)
    }
    
    return null
  }
}
