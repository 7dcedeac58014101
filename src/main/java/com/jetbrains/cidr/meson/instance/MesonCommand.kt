package com.jetbrains.cidr.meson.instance

import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Version

/**
 * A meson subcommand with its arguments, as they follow the meson executable on the command line.
 */
sealed class MesonCommand {
  abstract val arguments: List<String>

  /** The command line as the user would type it, for showing. */
  fun getNlsCommandLine(): @NlsSafe String = (listOf("meson") + arguments).joinToString(" ")

  /**
   * Configures [buildDir] (relative to the project's directory, where meson runs); [mode] is set only on an already
   * configured directory, to wipe it or to reconfigure it.
   */
  data class Setup(val buildDir: String, val options: List<String>, val mode: String? = null) : MesonCommand() {
    fun wipe(): Setup = copy(mode = "--wipe")

    fun reconfigure(): Setup = copy(mode = "--reconfigure")

    override val arguments: List<String>
      get() = listOf("setup") + listOfNotNull(mode) + options + buildDir
  }

  /** Prints the version of meson. */
  object ShowVersion : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("--version")
  }

  /** Removes what the build directory has built. */
  object Clean : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("compile", "--clean")
  }

  /** Compiles [target] (every target when null) with the profile's [buildOptions]; meson runs in the build directory. */
  data class Compile(val target: String? = null, val buildOptions: List<String> = emptyList()) : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("compile", "-C", ".") + buildOptions + listOfNotNull(target)

    companion object {
      val SINCE: Version = Version(0, 54, 0)
      val TARGETS_SELECT_SINCE: Version = Version(0, 55, 0)
    }
  }

  /** Changes built-in options of the configured build directory, where meson runs. */
  class Configure(private val options: List<String> = emptyList()) : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("configure") + options

    private fun option(name: String, value: String) = Configure(options + "-D$name=$value")

    fun withAutoFeatures(value: AutoFeatures): Configure = option("auto_features", value.consoleString)
    fun withBackend(value: BackendType): Configure = option("backend", value.consoleString)
    fun withBuildType(value: BuildType): Configure = option("buildtype", value.consoleString)
    fun withDefaultLibrary(value: DefaultLibraryType): Configure = option("default_library", value.consoleString)
    fun withOptimizationLevel(value: OptimizationLevel): Configure = option("optimization", value.consoleString)
    fun withWarningLevel(value: WarningLevel): Configure = option("warning_level", value.consoleString)
    fun withWerror(): Configure = option("werror", "true")

    enum class AutoFeatures(val consoleString: String) { ENABLED("enabled"), DISABLED("disabled"), AUTO("auto") }

    enum class BackendType(val consoleString: String) { NINJA("ninja"), VS("vs"), XCODE("xcode"), NONE("none") }

    enum class BuildType(val consoleString: String) {
      PLAIN("plain"), DEBUG("debug"), DEBUG_OPTIMIZED("debugoptimized"), RELEASE("release"), MIN_SIZE("minsize"), CUSTOM("custom")
    }

    enum class DefaultLibraryType(val consoleString: String) { SHARED("shared"), STATIC("static"), BOTH("both") }

    enum class OptimizationLevel(val consoleString: String) {
      PLAIN("plain"), O0("0"), OG("g"), O1("1"), O2("2"), O3("3"), OS("s")
    }

    enum class WarningLevel(val consoleString: String) { W0("0"), W1("1"), W2("2"), W3("3"), EVERYTHING("everything") }
  }

  /** Makes a release archive of the project; meson runs in the build directory. */
  object Dist : MesonCommand() {
    val SINCE: Version = Version(0, 52, 0)

    override val arguments: List<String>
      get() = listOf("dist")
  }

  /** Installs what the build directory has built, where meson runs. */
  data class Install(val noRebuild: Boolean = false, val onlyChanged: Boolean = false) : MesonCommand() {
    fun withNoRebuild(): Install = copy(noRebuild = true)

    fun withOnlyChanged(): Install = copy(onlyChanged = true)

    override val arguments: List<String>
      get() = listOf("install") + listOfNotNull("--no-rebuild".takeIf { noRebuild }, "--only-changed".takeIf { onlyChanged })

    companion object {
      val SINCE: Version = Version(0, 47, 0)
    }
  }

  /** Manages the subprojects of the wrap files; meson runs in the project's directory. */
  sealed class Subprojects(private val subcommand: String) : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("subprojects", subcommand)

    object Update : Subprojects("update")
    object Download : Subprojects("download")
    object Purge : Subprojects("purge")

    companion object {
      val SINCE: Version = Version(0, 49, 0)
    }
  }

  /** Runs the project's tests; meson runs in the build directory. */
  object Test : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("test")
  }
}
