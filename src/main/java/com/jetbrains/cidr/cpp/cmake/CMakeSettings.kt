package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.cpp.cmake.settings.toElement
import com.jetbrains.cidr.cpp.cmake.settings.toState
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.jdom.Element
import java.io.File

/**
 * The CMake profiles of a project: each names a toolchain, the options CMake is generated with and
 * its generation directory; the enabled ones are the active profiles the workspace loads.
 */
/** The build type of a profile that names none. */
const val DEFAULT_BUILD_TYPE: String = "Debug"

/** Whether CMake is generated with the system environment passed on, when a profile does not say. */
const val DEFAULT_PASS_SYSTEM_ENV: Boolean = true

/** Whether the project reloads by itself after its CMake files change, when the settings do not say. */
const val DEFAULT_AUTO_RELOAD_ENABLED: Boolean = false

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "CMakeSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class CMakeSettings(private val project: Project? = null) : PersistentStateComponent<Element> {
  @Volatile
  var profiles: List<Profile> = emptyList()
    set(value) {
      val old = field
      field = value
      if (old != value) project?.messageBus?.syncPublisher(CMakeSettingsListener.TOPIC)?.profilesChanged(old, value)
    }

  val activeProfiles: List<Profile>
    get() = profiles.filter { it.enabled }

  /**
   * One profile. The build type is normalized (none or blank gives [DEFAULT_BUILD_TYPE]), and a
   * profile given no name is named after its build type and toolchain. Two profiles are equal when
   * all their settings are; [equalsLocation] also compares where they are stored.
   */
  class Profile @JvmOverloads constructor(name: String?,
                                          displayName: String? = name,
                                          buildType: String? = DEFAULT_BUILD_TYPE,
                                          val toolchainName: String? = null,
                                          val generationOptions: String? = null,
                                          val passSystemEnvironment: Boolean = DEFAULT_PASS_SYSTEM_ENV,
                                          val additionalEnvironment: Map<String, String> = emptyMap(),
                                          val generationDir: File? = null,
                                          val buildOptions: String? = null,
                                          val enabled: Boolean = true,
                                          val noGenerator: Boolean = false,
                                          val storageLocation: State.Location = State.Location.WORKSPACE_LOCAL,
                                          val fromPreset: Boolean = false) {
    val buildType: String = normalizeBuildType(buildType)

    val name: String = getEffectiveProfileName(name, buildType, toolchainName)

    val displayName: String = displayName ?: this.name

    /** A profile whose display name is its name. */
    constructor(name: String, buildType: String?, toolchainName: String?, generationOptions: String?,
                passSystemEnvironment: Boolean, additionalEnvironment: Map<String, String>, generationDir: File?,
                buildOptions: String?, enabled: Boolean, noGenerator: Boolean, storageLocation: State.Location,
                fromPreset: Boolean) :
      this(name, name, buildType, toolchainName, generationOptions, passSystemEnvironment, additionalEnvironment,
           generationDir, buildOptions, enabled, noGenerator, storageLocation, fromPreset)

    private fun copy(name: String = this.name, displayName: String = this.displayName, toolchainName: String? = this.toolchainName,
                     generationOptions: String? = this.generationOptions, generationDir: File? = this.generationDir,
                     enabled: Boolean = this.enabled, noGenerator: Boolean = this.noGenerator): Profile =
      Profile(name, displayName, buildType, toolchainName, generationOptions, passSystemEnvironment, additionalEnvironment,
              generationDir, buildOptions, enabled, noGenerator, storageLocation, fromPreset)

    fun withGenerationOptions(options: String?): Profile = copy(generationOptions = options)

    fun withName(name: String): Profile = copy(name = name)

    fun withDisplayName(displayName: String): Profile = copy(displayName = displayName)

    fun withToolchainName(toolchainName: String?): Profile = copy(toolchainName = toolchainName)

    fun withEnabled(enabled: Boolean): Profile = copy(enabled = enabled)

    fun withNoGenerator(noGenerator: Boolean): Profile = copy(noGenerator = noGenerator)

    private fun settings(): List<Any?> = listOf(name, displayName, buildType, toolchainName, generationOptions, passSystemEnvironment,
                                                additionalEnvironment, generationDir, buildOptions, enabled, noGenerator, fromPreset)

    override fun equals(other: Any?): Boolean = other is Profile && settings() == other.settings()

    override fun hashCode(): Int = settings().hashCode()

    /** Equal, and kept in the same place. */
    fun equalsLocation(other: Profile): Boolean = this == other && storageLocation == other.storageLocation

    override fun toString(): String = "Profile(${settings().joinToString()}, $storageLocation)"

    /** A copy of [other], kept in the same place. */
    constructor(other: Profile) : this(other.name, other.displayName, other.buildType, other.toolchainName, other.generationOptions,
                                       other.passSystemEnvironment, other.additionalEnvironment, other.generationDir, other.buildOptions,
                                       other.enabled, other.noGenerator, other.storageLocation, other.fromPreset)

    fun withGenerationDir(generationDir: File?): Profile = copy(generationDir = generationDir)

    /** The CMake options with [flags] added to CMAKE_CXX_FLAGS: those it lacks after the value the options define, else as a new definition. */
    fun addCxxFlags(options: List<String>, flags: String): List<String> = addFlags(options, "CMAKE_CXX_FLAGS", flags)

    /** The CMake options with [flags] added to CMAKE_C_FLAGS, as [addCxxFlags] does. */
    fun addCFlags(options: List<String>, flags: String): List<String> = addFlags(options, "CMAKE_C_FLAGS", flags)

    private fun addFlags(options: List<String>, variable: String, flags: String): List<String> {
      val definition = Regex("-D${variable}(:\\w+)?=(.*)")
      val index = options.indexOfFirst { definition.matches(it) }
      if (index < 0) return options + "-D$variable=$flags"
      val value = definition.matchEntire(options[index])!!.groupValues[2]
      val present = value.split(' ')
      val missing = flags.split(' ').filter { it.isNotEmpty() && it !in present }
      if (missing.isEmpty()) return options
      return options.toMutableList().apply { set(index, options[index] + (if (value.isBlank()) "" else " ") + missing.joinToString(" ")) }
    }

    /** The options as they are written in one line: an option holding blanks or quotes is put in quotes. */
    fun wrapWithQuotes(options: List<String>): List<String> =
      options.map { if (it.any { c -> c.isWhitespace() || c == '"' }) "\"" + it.replace("\"", "\\\"") + "\"" else it }
  }

  /** What is stored: the auto-reload flag and the profiles. */
  class State(val isAutoReloadEnabled: Boolean, val profiles: List<Profile>) {
    /** Where a profile is kept: shared with the project files, or in the local workspace. */
    enum class Location { SHARED, WORKSPACE_LOCAL }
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
    fun generateProfileName(name: String?, oldBuildType: String?, oldToolchainName: Ref<out String?>?,
                            newBuildType: String, newToolchainName: String?, suggester: (String) -> String): String =
      when {
        name == null -> suggester(GenerateProfileName(newBuildType, newToolchainName))
        oldBuildType == null || oldToolchainName == null -> name
        name == GenerateProfileName(oldBuildType, oldToolchainName.get()) -> suggester(GenerateProfileName(newBuildType, newToolchainName))
        else -> name
      }

    /** The build type a profile is generated with: [DEFAULT_BUILD_TYPE] when none is given. */
    @JvmStatic
    fun normalizeBuildType(buildType: String?): String = buildType?.trim().takeUnless { it.isNullOrEmpty() } ?: DEFAULT_BUILD_TYPE

    /** A profile name without surrounding blanks; null when none is left. */
    @JvmStatic
    fun normalizeProfileName(name: String?): String? = name?.trim()?.takeIf { it.isNotEmpty() }

    /** The name a profile gets when none is given: its build type, with its toolchain unless that is the default one. */
    @JvmStatic
    fun getEffectiveProfileName(name: String?, buildType: String?, toolchainName: String?): String =
      normalizeProfileName(name) ?: GenerateProfileName(normalizeBuildType(buildType), toolchainName)

    /** The index of the option that is [flag], alone or as "flag=value"; -1 when no option is. */
    @JvmStatic
    fun findFlagIndex(options: List<String>, flag: String): Int =
      options.indexOfFirst { it == flag || it.startsWith("$flag=") }

    /** The CMake options [options] with "[flag]=[value]" in place of the flag's option, or added after the others. */
    @JvmStatic
    fun insertFlag(options: String?, flag: String, value: String): String {
      val list = getOptionsList(options).toMutableList()
      val index = findFlagIndex(list, flag)
      if (index >= 0) list[index] = "$flag=$value" else list.add("$flag=$value")
      return com.intellij.util.execution.ParametersListUtil.join(list)
    }

    /** The CMake options of a profile as separate arguments (split at blanks outside quotes); none for null. */
    @JvmStatic
    fun getOptionsList(options: String?): List<String> =
      if (options == null) emptyList() else com.intellij.execution.configurations.ParametersList.parse(options).toList()
  }

  /** Whether the project is reloaded by itself after its CMake files change. */
  @Volatile
  var isAutoReloadEnabled: Boolean = DEFAULT_AUTO_RELOAD_ENABLED

  /** The settings as they are stored. */
  override fun getState(): Element = State(isAutoReloadEnabled, profiles).toElement()

  /** Takes the stored settings; their profiles are kept in the local workspace. */
  override fun loadState(state: Element) {
    val loaded = state.toState(State.Location.WORKSPACE_LOCAL)
    isAutoReloadEnabled = loaded.isAutoReloadEnabled
    profiles = loaded.profiles
  }
}
