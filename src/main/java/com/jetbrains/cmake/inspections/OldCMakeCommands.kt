package com.jetbrains.cmake.inspections

/**
 * The commands CMake deprecated, with the CMake version that deprecated each.
 */
object OldCMakeCommands {
  private val deprecatedSince: Map<String, String> = mapOf(
    "build_name" to "3.0",
    "exec_program" to "3.0",
    "export_library_dependencies" to "3.0",
    "install_files" to "3.0",
    "install_programs" to "3.0",
    "install_targets" to "3.0",
    "load_command" to "3.0",
    "make_directory" to "3.0",
    "output_required_files" to "3.0",
    "remove" to "3.0",
    "subdir_depends" to "3.0",
    "subdirs" to "3.0",
    "use_mangled_mesa" to "3.0",
    "utility_source" to "3.0",
    "variable_requires" to "3.0",
    "write_file" to "3.0",
    "qt_wrap_cpp" to "3.14",
    "qt_wrap_ui" to "3.14",
  )

  /** The version that deprecated the command (names compare case-insensitively), null for a command in use. */
  fun getVersion(commandName: String): String? = deprecatedSince[commandName.lowercase()]
}
