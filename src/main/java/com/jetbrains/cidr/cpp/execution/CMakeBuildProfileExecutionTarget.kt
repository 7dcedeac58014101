/*
 * An execution target that stands for one named CMake build profile. Its ID prefixes the profile
 * name, so two targets with the same name share an ID. It accepts only the three CMake-related run
 * configuration kinds. The companion helper reads the profile name back from a generic target, or
 * returns null.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.CMakeBundle
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.CMakeListRunConfiguration
import javax.swing.Icon
import kotlin.jvm.JvmStatic

class CMakeBuildProfileExecutionTarget constructor(@NlsSafe val profileName: String) : ExecutionTarget() {
  /**
   * The ID is built only from the profile name, so a profile named Debug yields
   * "CMakeBuildProfile:Debug".
   */
  override fun getId(): String = "CMakeBuildProfile:$profileName"

  override fun getDisplayName(): String = profileName

  override fun getIcon(): Icon? = null

  override fun getGroupName(): String = CMakeBundle.message("cmake.execution.target.group.name")

  /**
   * The same three configuration kinds for which the target provider creates these targets.
   */
  override fun canRun(configuration: RunConfiguration): Boolean =
    configuration is CMakeAppRunConfiguration ||
    configuration is CidrCompoundRunConfiguration ||
    configuration is CMakeListRunConfiguration


  companion object {
    @JvmStatic
    fun getProfileName(target: ExecutionTarget): String? {
      // A target of any other class gives null instead of throwing.
      return (target as? CMakeBuildProfileExecutionTarget)?.profileName
    }
  }
}
