/*
 * Singleton extension giving the action key of the plain flavor's clear-cache-and-reload action.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

import com.jetbrains.cidr.cpp.cmake.actions.plain.ClearCMakeCacheAndReloadAction

object CMakeProjectActionsEx : ProjectActionsEx {
  override fun getClearCMakeFlavorCacheAndReloadActionKey(): String {
    return ClearCMakeCacheAndReloadAction.ID;
  }
}
