/*
 * Runs the configurable's CMake version check only when its cmakeCheckVersionOnShow flag is set.
 */
package com.jetbrains.cidr.cpp.cmake.settings

internal fun checkCMakeVersionOnShow(configurable: CMakeProfileConfigurable) {
  if (!configurable.cmakeCheckVersionOnShow) return
  configurable.checkCMakeVersion()
}
