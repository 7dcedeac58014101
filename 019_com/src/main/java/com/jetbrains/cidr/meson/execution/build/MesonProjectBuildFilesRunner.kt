/*
 * Points the CLion configuration-resolution task runner at the Meson project: the project path and
 * initialization state come from the project's MesonWorkspace, and the environment is built for
 * the toolchain named at construction. Every instance reports the same external source, built from
 * the ID name and readable name.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.jetbrains.cidr.cpp.execution.build.runners.CLionCompileResolveConfigurationTaskRunner
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.MesonWorkspace
import java.nio.file.Path

class MesonProjectBuildFilesRunner(val toolchainName: String?) : CLionCompileResolveConfigurationTaskRunner() {

  override fun projectDir(project: Project): Path =
    MesonWorkspace.getInstance(project).projectPath

  override fun canRun(project: Project): Boolean =
    MesonWorkspace.getInstance(project).isInitialized

  /**
   * toolchainName is passed through unchanged, so a null name reaches createEnvironment as null.
   */
  override fun environment(project: Project): CPPEnvironment =
    MesonWorkspace(project).createEnvironment(toolchainName)

  override fun externalSource(project: Project): ProjectModelExternalSource =
    externalSource

  companion object {
    /**
     * Kept in the companion object, so a single instance is shared by all runners.
     */
    private val externalSource: ProjectModelExternalSource = object : ProjectModelExternalSource {
      override fun getDisplayName(): String {
        return ID.readableName
      }

      override fun getId(): String {
        return ID.id
      }
    }
  }
}
