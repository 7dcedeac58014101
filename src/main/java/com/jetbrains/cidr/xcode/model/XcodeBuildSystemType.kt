/*
 * Lists the two Xcode build system kinds, names their project setting key and defaults to Latest.
 */
package com.jetbrains.cidr.xcode.model

import kotlin.jvm.JvmStatic

enum class XcodeBuildSystemType {
  Original,
  Latest;

  companion object {
    const val PROJECT_SETTING = "BuildSystemType"

    @JvmStatic
    fun defaultBuildSystemType(): XcodeBuildSystemType = Latest
  }
}
