/*
 * Bundles what is needed to compile one file from a compilation database (environment, working
 * directory, source file, compiler and raw switches) as a CidrBuildConfiguration.
 */
package com.jetbrains.cidr.cpp.compdb.execution.build

import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.io.File

data class CompDBCompileConfiguration(
  private val configName: String,
  val environment: CPPEnvironment,
  val directory: File,
  val file: File,
  val compilerExecutable: File,
  val switches: List<String>
) : UserDataHolderBase(), CidrBuildConfiguration {

  override val name: String get() = configName

  /**
   * Each call builds a new anonymous source whose display name and id both come from ID.
   */
  override fun getExternalSource(): ProjectModelExternalSource = object : ProjectModelExternalSource {
    override fun getDisplayName(): String = ID.getReadableName()
    override fun getId(): String = ID.id
  }
}
