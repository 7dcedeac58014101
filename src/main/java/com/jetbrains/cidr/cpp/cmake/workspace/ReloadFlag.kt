package com.jetbrains.cidr.cpp.cmake.workspace

/**
 * What loading a CMake project does with the generated CMake model: nothing, regenerate it only
 * when its inputs changed, or regenerate it anyway.
 */
enum class ReloadFlag {
  NO_RELOAD,
  RELOAD_ONLY_WHEN_CHANGED,
  FORCE_RELOAD
}

/** The reload task for a flag: a forced reload, or one only when something changed (also for no reload, which waits for a change). */
fun CMakeWorkspaceReloadTask(reloadFlag: ReloadFlag): CMakeWorkspaceReloadTask =
  CMakeWorkspaceReloadTask.getInstance(reloadFlag == ReloadFlag.FORCE_RELOAD)
