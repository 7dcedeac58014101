package com.jetbrains.cidr.meson

import com.intellij.execution.ExecutionException
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.toolchains.EnvironmentProblems

/**
 * The workspace of a linked Meson project: its resolve configurations are those of the Meson
 * system's imported modules.
 */
@State(name = "MesonWorkspace")
class MesonWorkspace(project: Project) : ExternalWorkspace(project) {
  override fun getClientKey(): String = ID.id

  override fun createEnvironment(project: Project?,
                                 toolchainNameOrNullForDefault: String?,
                                 problems: EnvironmentProblems,
                                 checkIfFunctional: Boolean,
                                 onMissingToolchain: Runnable?): CPPEnvironment? =
    CPPToolchains.createCPPEnvironment(project, projectPath.toFile(), toolchainNameOrNullForDefault, problems, checkIfFunctional,
                                       onMissingToolchain)

  /**
   * The environment of the named toolchain (null for the default one); the first problem met, or
   * a missing environment, is thrown.
   */
  @Throws(ExecutionException::class)
  fun createEnvironment(toolchainName: String?): CPPEnvironment {
    val problems = EnvironmentProblems()
    val environment = createEnvironment(myProject, toolchainName, problems, false, null)
    problems.throwAsExecutionException()
    return environment ?: throw ExecutionException(MesonBundle.message("resolver.unexpected.error.message"))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MesonWorkspace = project.service<MesonWorkspace>()
  }
}
