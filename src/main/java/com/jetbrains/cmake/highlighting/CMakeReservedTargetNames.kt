package com.jetbrains.cmake.highlighting

/**
 * Target names CMake or its generators define themselves (lowercase), so a project target must not take them.
 */
internal val usedCMakeNames: Set<String> = setOf(
  "all", "clean", "help", "install", "test", "package", "package_source", "edit_cache", "rebuild_cache",
  "list_install_components", "install/local", "install/strip", "depend", "preinstall",
  "all_build", "zero_check", "run_tests"
)
