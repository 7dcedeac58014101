/*
 * Cache-clear-and-reload action fixed to the plain flavor's shared instance, with an ID that
 * CMakeProjectActionsEx returns as its key.
 */
package com.jetbrains.cidr.cpp.cmake.actions.plain

import com.jetbrains.cidr.cpp.cmake.actions.ClearCMakeFlavorCacheAndReloadAction
import com.jetbrains.cidr.cpp.cmake.flavor.CMakePlainProjectFlavor

class ClearCMakeCacheAndReloadAction : ClearCMakeFlavorCacheAndReloadAction(CMakePlainProjectFlavor.INSTANCE) {
  companion object {
    const val ID = "CMake.ClearCacheAndReload"
  }
}
