package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.io.File

/**
 * The CMake profiles of a project: each names a toolchain, the options CMake is generated with and
 * its generation directory; the enabled ones are the active profiles the workspace loads.
 */
@Service(Service.Level.PROJECT)
class CMakeSettings {
  @Volatile
  var profiles: List<Profile> = emptyList()

  val activeProfiles: List<Profile>
    get() = profiles.filter { it.enabled }

  data class Profile(val name: String,
                     val enabled: Boolean = true,
                     val toolchainName: String? = null,
                     val generationOptions: String? = null,
                     val generationDir: File? = null,
                     val fromPreset: Boolean = false,
                     val buildType: String = "Debug",
                     val displayName: String = name) {
    fun withGenerationOptions(options: String?): Profile = copy(generationOptions = options)

    fun withName(name: String): Profile = copy(name = name)

    fun withDisplayName(displayName: String): Profile = copy(displayName = displayName)

    fun withToolchainName(toolchainName: String?): Profile = copy(toolchainName = toolchainName)

    fun withEnabled(enabled: Boolean): Profile = copy(enabled = enabled)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeSettings = project.service<CMakeSettings>()

    /**
     * The directory each profile is generated in: its own generation directory (a relative one taken
     * from the CMake project directory), else cmake-build-<profile name> under the CMake project directory.
     */
    @JvmStatic
    fun getEffectiveProfileGenerationDirs(project: Project, profiles: List<Profile>, workspace: CMakeWorkspace?): List<File> {
      val projectDir = (workspace ?: CMakeWorkspace.getInstance(project)).projectPath.toFile()
      return profiles.map { profile ->
        profile.generationDir?.let { if (it.isAbsolute) it else File(projectDir, it.path) }
        ?: File(projectDir, "cmake-build-" + profile.name.trim().lowercase().replace(Regex("\\s+"), "-"))
      }
    }

    /** A profile name carries its toolchain's name unless the toolchain is the default one (or none is named). */
    @JvmStatic
    fun shouldIncludeToolchainNameIntoProfileName(toolchainName: String?): Boolean =
      toolchainName != null && toolchainName != CPPToolchains.getInstance().defaultToolchain?.name

    /**
     * The name of a profile after its build type or toolchain changed: a name that was generated
     * from the old build type and toolchain (e.g. "Debug-Remote") is generated again from the new
     * ones and made unique by [suggester]; a name the user gave is kept.
     */
    @JvmStatic
    fun generateProfileName(name: String, oldBuildType: String, oldToolchainName: Ref<String?>,
                            newBuildType: String, newToolchainName: String?, suggester: (String) -> String): String =
      if (name == GenerateProfileName(oldBuildType, oldToolchainName.get())) suggester(GenerateProfileName(newBuildType, newToolchainName))
      else name

    /** The CMake options of a profile as separate arguments (split at blanks outside quotes); none for null. */
    @JvmStatic
    fun getOptionsList(options: String?): List<String> =
      if (options == null) emptyList() else com.intellij.execution.configurations.ParametersList.parse(options).toList()
  }

  /** Whether the project is reloaded by itself after its CMake files change. */
  @Volatile
  var isAutoReloadEnabled: Boolean = false
}
