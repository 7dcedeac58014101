/*
 * Per-flavor hook returning the action ID for clearing cache and reloading.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

interface ProjectActionsEx {
  fun getClearCMakeFlavorCacheAndReloadActionKey(): String
}
