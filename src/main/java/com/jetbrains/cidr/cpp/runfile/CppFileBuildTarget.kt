/*
 * Presents one C++ file run configuration as a CIDR build target with exactly one build
 * configuration, built from the same data. Equality and hashing use the project name, the run
 * configuration name and that build configuration. isFrom matches by object identity instead.
 */
package com.jetbrains.cidr.cpp.runfile

import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrBuildTarget
import java.io.File
import javax.swing.Icon

class CppFileBuildTarget(val data: CppFileBuildTargetData)
  : CidrBuildTarget<CppFileBuildConfiguration> {
  override fun getName(): String = generateName(data)
  override fun getProjectName(): String = data.project.name
  val id = data.runConfigurationName
  override fun getIcon(): Icon? = null
  override fun isExecutable(): Boolean = true

  override fun getBuildConfigurations(): List<CppFileBuildConfiguration> = listOf(buildConfiguration)
  val buildConfiguration: CppFileBuildConfiguration = CppFileBuildConfiguration(data)

  companion object {
    // For source file "/src/main.cpp" and toolchain "MinGW" this gives "main.cpp - MinGW". Without
    // a toolchain it gives "main.cpp", and without a source file it gives "".
    fun generateName(data: CppFileBuildTargetData): String {
      val fileName = data.cppFileRunConfigurationData.sourceFile?.let {
        File(it).name
      }?: return ""
      val toolchainName = data.cppFileRunConfigurationData.toolchainName
      val toolchainSuffix = toolchainName?.let {" - $toolchainName" }?:""
      return "$fileName$toolchainSuffix"
    }

    fun generateBuildTargetData(data: CppFileBuildTargetData) =
        BuildTargetData(data.project.name, generateName(data))
  }

  /**
   * The check uses reference identity, so a separate configuration object with identical settings
   * does not match.
   */
  fun isFrom(runConfiguration: CppFileRunConfiguration) = runConfiguration === data.runConfiguration

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CppFileBuildTarget

    // These are the same three values hashCode combines, keeping equal targets' hashes equal.
    if (projectName != other.projectName) return false
    if (id != other.id) return false
    if (buildConfiguration != other.buildConfiguration) return false

    return true
  }

  override fun hashCode(): Int {
    var result = projectName.hashCode()
    result = 31 * result + id.hashCode()
    result = 31 * result + buildConfiguration.hashCode()
    return result
  }

}
