/*
 * Pairs a CMake profile with its generation directory, its C++ environment and the problems found
 * while creating that environment. collect resolves the generation directories for all profiles in
 * a read action, then builds each entry in turn. It creates the environment either from the
 * profile's toolchain or from a registered factory, and can also check that CMake works.
 * getEnvironmentSafe later turns the recorded problems into an ExecutionException when the
 * environment is needed.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Profile
import com.jetbrains.cidr.cpp.cmake.actions.OpenCMakeSettingsAction
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.io.File
import java.util.function.Supplier
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

data class CMakeProfileInfo(
  val profile: Profile,
  val generationDir: File,
  val environment: CPPEnvironment?,
  val environmentAndCMakeProblems: EnvironmentProblems
) {
  @Throws(ExecutionException::class)
  fun getEnvironmentSafe(alsoCheckCMake: Boolean): CPPEnvironment {
    // A missing environment, or a request to also check CMake, hands the recorded problems to
    // throwAsExecutionException before the environment is returned.
    if (environment == null || alsoCheckCMake) {
      environmentAndCMakeProblems.throwAsExecutionException()
    }
    return environment!!
  }

  companion object {
    @JvmOverloads
    @JvmStatic
    fun collect(project: Project,
                profiles: List<Profile>,
                checkIfEnvironmentFunctional: Boolean,
                workspace: CMakeWorkspace? = null): List<CMakeProfileInfo> {
      val generationDirs = CMakeWorkspace.runReadActionCanceling(project, Supplier {
        CMakeSettings.getEffectiveProfileGenerationDirs(project, profiles, workspace)
      })

      // zip stops at the shorter list, and each profile's position becomes its profileId; a
      // cancelled progress stops the loop before the next environment is created.
      return profiles.zip(generationDirs)
        .mapIndexed { index, (profile, generationDir) ->
          ProgressManager.checkCanceled()
          collect(project, profile, generationDir, index, checkIfEnvironmentFunctional, workspace)
        }
    }

    @JvmOverloads
    @JvmStatic
    fun collect(project: Project,
                profile: Profile,
                effectiveGenerationDir: File,
                profileId: Int? = null,
                checkIfEnvironmentFunctional: Boolean = false,
                workspace: CMakeWorkspace? = null): CMakeProfileInfo {
      val cmakeWorkspace = workspace ?: CMakeWorkspace.getInstance(project)
      val problems = EnvironmentProblems()
      val environmentFactory = CMakeWorkspace.getEnvironmentFactory()
      // A registered factory replaces the toolchain-based environment creation
      val environment = if (environmentFactory == null)
                          // The runnable opens the settings for this profile's index, or index 0
                          // when no id was given.
                          CPPToolchains.createCPPEnvironment(
                            project,
                            cmakeWorkspace.projectPath.toFile(),
                            profile.toolchainName,
                            problems,
                            checkIfEnvironmentFunctional,
                            Runnable { OpenCMakeSettingsAction.openProfile(project, profileId ?: 0) })
                        else environmentFactory.invoke(project, profile, problems, checkIfEnvironmentFunctional)
      // CMake problems go into the same problems object as the environment problems.
      if (checkIfEnvironmentFunctional && environment != null) {
        environment.getCMakeChecked(project, problems)
      }
      return CMakeProfileInfo(profile, effectiveGenerationDir, environment, problems)
    }
  }
}
