package com.jetbrains.cidr.meson.instance

/**
 * A meson subcommand with its arguments, as they follow the meson executable on the command line.
 */
sealed class MesonCommand {
  abstract val arguments: List<String>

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

  /** Removes what the build directory has built. */
  object Clean : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("compile", "--clean")
  }

  /** Compiles [target] (every target when null) with the profile's [buildOptions]; meson runs in the build directory. */
  data class Compile(val target: String? = null, val buildOptions: List<String> = emptyList()) : MesonCommand() {
    override val arguments: List<String>
      get() = listOf("compile", "-C", ".") + buildOptions + listOfNotNull(target)
  }
}
