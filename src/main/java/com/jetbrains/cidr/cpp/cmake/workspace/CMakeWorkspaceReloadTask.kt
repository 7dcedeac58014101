package com.jetbrains.cidr.cpp.cmake.workspace

/**
 * Defaults give a reload only when something changed, with no callback and no content-root update.
 */
data class CMakeWorkspaceReloadTask @JvmOverloads constructor(
    val reloadFlag: ReloadFlag = ReloadFlag.RELOAD_ONLY_WHEN_CHANGED,
    val callback: Runnable? = null,
    val isUpdateContentRoots: Boolean = false,
    val isExplicit: Boolean = false,
    val isClearCache: Boolean = false) {
  /** The same task, marked as asked for by the user (true) or started automatically (false). */
  fun withExplicit(explicit: Boolean): CMakeWorkspaceReloadTask = copy(isExplicit = explicit)

  enum class ReloadFlag {
    FORCE_RELOAD,
    RELOAD_ONLY_WHEN_CHANGED,
    RELOAD_ONLY_WHEN_CHANGED_PLUS_FULL_CHECK_ENVIRONMENT
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun getInstance(forceReload: Boolean, callback: Runnable? = null): CMakeWorkspaceReloadTask {
      val reloadFlag = if (forceReload) {
        ReloadFlag.FORCE_RELOAD
      } else {
        ReloadFlag.RELOAD_ONLY_WHEN_CHANGED
      }
      return CMakeWorkspaceReloadTask(reloadFlag, callback)
    }

    /** A reload whether or not anything changed. */
    @JvmStatic
    fun force(): CMakeWorkspaceReloadTask = CMakeWorkspaceReloadTask(ReloadFlag.FORCE_RELOAD)

    /** A forced reload after the CMake cache (the generated files) is cleared. */
    @JvmStatic
    fun clearCache(): CMakeWorkspaceReloadTask = CMakeWorkspaceReloadTask(ReloadFlag.FORCE_RELOAD, isClearCache = true)

    @JvmStatic
    fun updateRoots(): CMakeWorkspaceReloadTask {
      // Uses the default flag and no callback, so only content roots change unless a reload is
      // needed anyway.
      return CMakeWorkspaceReloadTask(isUpdateContentRoots = true)
    }
  }
}
