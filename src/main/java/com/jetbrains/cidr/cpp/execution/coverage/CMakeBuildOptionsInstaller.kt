/*
 * Makes a CMake run configuration build with extra compiler flags by moving it to a CMake profile
 * that matches the active one except for added C and C++ flags. canInstall and install both find
 * the active profile through the active execution target. They then look in the project's profiles
 * for one with the same build type, toolchain and the computed generation options. install either
 * switches to that profile's target, or appends a new profile and waits on the message bus for a
 * CMake reload before switching targets and calling the callback.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.cpp.suggestNextName
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeRunConfigurationUtil
import com.jetbrains.cidr.cpp.execution.CidrBuildOptionsInstaller
import kotlin.jvm.internal.Ref

open class CMakeBuildOptionsInstaller(
  private val profileNameSuffix: String,
  private val compilerOptions: Array<String>
) : CidrBuildOptionsInstaller {

  override fun canInstall(configuration: RunConfigurationBase<*>?, project: Project): Boolean {
    if (configuration !is CLionRunConfiguration<*, *>) return false
    val settings = CMakeSettings.getInstance(project)
    val activeProfile = getActiveProfile(configuration, project) ?: return false
    val applicableProfile = findApplicableProfile(activeProfile, settings.profiles)
    // True when no matching profile exists yet or when the match is a different profile; false
    // when the active profile already is the match.
    return applicableProfile == null || activeProfile != applicableProfile
  }

  override fun install(onInstallCallback: () -> Unit, configuration: RunConfigurationBase<*>?, project: Project): Boolean {
    if (configuration !is CLionRunConfiguration<*, *>) return false
    val settings = CMakeSettings.getInstance(project)
    val activeProfile = getActiveProfile(configuration, project) ?: return false
    val applicableProfile = findApplicableProfile(activeProfile, settings.profiles)
    if (applicableProfile != null) {
      // A match that is already active needs no change, so install returns false; a match that is
      // reached by switching targets returns true and runs the callback.
      if (applicableProfile != activeProfile) {
        if (setNewActiveTarget(configuration, applicableProfile, project)) {
          onInstallCallback()
          return true
        }
      }
      return false
    }
    val newProfile = createProfile(activeProfile, settings.profiles)
    // This flag makes the listener ignore a reloadingFinished event unless it has first seen
    // reloadingStarted.
    val reloadingStarted = Ref.BooleanRef()
    reloadingStarted.element = false
    val connection = project.messageBus.connect()
    connection.subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingStarted() {
        reloadingStarted.element = true
      }
      override fun reloadingFinished(canceled: Boolean) {
        if (!reloadingStarted.element) return
        // On a canceled reload, or when no target uses the new profile yet, the callback is
        // skipped, but the connection is still dropped, so the listener acts on one finished
        // reload at most.
        if (!canceled && setNewActiveTarget(configuration, newProfile, project)) {
          onInstallCallback()
        }
        connection.disconnect()
      }
    })
    // The profile list is assigned after subscribing, so the listener observes any reload this
    // assignment starts; install returns true before the target switch, which happens later in the
    // listener.
    settings.profiles = combineProfiles(newProfile, settings.profiles)
    return true
  }

  /**
   * Looks for applicable custom profile among the existing ones
   */
  fun findApplicableProfile(activeProfile: CMakeSettings.Profile,
                            allProfiles: Collection<CMakeSettings.Profile>)
    : CMakeSettings.Profile? {
    // Generation options are compared as whole strings, so a profile matches only if its options
    // equal exactly what getNewGenerationOptions builds from the active profile, including order
    // and quoting.
    return allProfiles
      .firstOrNull { it.buildType == activeProfile.buildType &&
                     it.toolchainName == activeProfile.toolchainName &&
                     it.generationOptions == getNewGenerationOptions(activeProfile) }
  }

  private fun getActiveProfile(configuration: CLionRunConfiguration<*, *>,
                               project: Project)
    : CMakeSettings.Profile? {
    val executionTargetManager = ExecutionTargetManager.getInstance(project)
    val activeTarget = executionTargetManager.activeTarget
    val buildConfiguration: CMakeConfiguration? = getBuildConfiguration(configuration, activeTarget)
    val cmakeSettings = CMakeSettings.getInstance(project)
    if (buildConfiguration != null)
      // Targets are linked to profiles by name; a missing build configuration or an unknown
      // profile name gives null, and canInstall and install then return false.
      return cmakeSettings.profiles.firstOrNull { it.name == buildConfiguration.profileName }
    return null
  }

  private fun setNewActiveTarget(configuration: CLionRunConfiguration<*, *>,
                                 profile: CMakeSettings.Profile,
                                 project: Project)
    : Boolean {
    val executionTargetManager = ExecutionTargetManager.getInstance(project)
    val allTargets = executionTargetManager.getTargetsFor(configuration)
    // Picks the first target whose build configuration names this profile; false if there is none,
    // for example before the new profile's targets exist.
    val target = allTargets.firstOrNull {
      getBuildConfiguration(configuration, it)?.profileName == profile.name
    }
    if (target != null) {
      executionTargetManager.activeTarget = target
      return true
    }
    return false
  }

  private fun getBuildConfiguration(configuration: CLionRunConfiguration<*, *>,
                                    target: ExecutionTarget)
    : CMakeConfiguration? {
    val buildAndRunConfigurations = CMakeRunConfigurationUtil.getBuildAndRunConfigurations(configuration, target)
    return buildAndRunConfigurations?.buildConfiguration
  }

  private fun combineProfiles(newProfile: CMakeSettings.Profile,
                              profiles: List<CMakeSettings.Profile>)
    : List<CMakeSettings.Profile> {
    val newProfiles = ArrayList<CMakeSettings.Profile>()
    newProfiles.addAll(profiles)
    newProfiles.add(newProfile)
    return newProfiles
  }

  fun createProfile(activeProfile: CMakeSettings.Profile,
                    profiles: Collection<CMakeSettings.Profile>)
    : CMakeSettings.Profile {
    // Copies the active profile, renames it, sets the flagged options and sets the generation
    // directory to null, so the original's directory is not carried over.
    return CMakeSettings.Profile(activeProfile)
      .withName(getNewProfileName(activeProfile, profiles))
      .withGenerationOptions(getNewGenerationOptions(activeProfile))
      .withGenerationDir(null)
  }

  private fun getNewProfileName(activeProfile: CMakeSettings.Profile,
                                profiles: Collection<CMakeSettings.Profile>)
    : String {
    // For an active profile "Debug" with suffix "coverage", the base name is "Debug-coverage";
    // suggestNextName also receives every existing profile name.
    val newProfileBaseName = "${activeProfile.name}-$profileNameSuffix"
    return CMakeSettings.generateProfileName(null, null, null,
                                             activeProfile.buildType,
                                             activeProfile.toolchainName) {
      suggestNextName(newProfileBaseName, profiles.map { it.name }.toMutableList())
    }
  }

  private fun getNewGenerationOptions(activeProfile: CMakeSettings.Profile)
    : String {
    val optionsList = CMakeSettings.getOptionsList(activeProfile.generationOptions)
    // The same space-joined flags go into both the C++ and C flags. With no flags the options are
    // only split and re-quoted, so findApplicableProfile still compares the same normalized form.
    if (compilerOptions.any()) {
      val genOptions1 = activeProfile.addCxxFlags(optionsList, StringUtil.join(compilerOptions, " "))
      val genOptions2 = activeProfile.addCFlags(genOptions1, StringUtil.join(compilerOptions, " "))
      return StringUtil.join(activeProfile.wrapWithQuotes(genOptions2), " ")
    }
    return StringUtil.join(activeProfile.wrapWithQuotes(optionsList), " ")
  }
}
