package com.jetbrains.cidr.meson.settings

import com.intellij.util.execution.ParametersListUtil

/**
 * The defaults of a Meson profile, and its option lists as they are typed in one line.
 */
object MesonSettingsUtil {
  /** Found on the toolchain's PATH. */
  const val DEFAULT_MESON_EXECUTABLE: String = "meson"
  val DEFAULT_SETUP_OPTIONS: List<String> = emptyList()
  val DEFAULT_BUILD_OPTIONS: List<String> = emptyList()

  fun joinSetupOptions(options: List<String>): String = ParametersListUtil.join(options)

  fun joinBuildOptions(options: List<String>): String = ParametersListUtil.join(options)

  fun parseOptions(text: String): List<String> = ParametersListUtil.parse(text)
}
