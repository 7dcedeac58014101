/*
 * Serializable holder of Makefile user targets; fromMake converts each MakefileBuildTarget with
 * BuildTarget.fromMake, keeping their order.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.util.xmlb.annotations.XCollection

/**
 * Stored form of the user targets of MakefileBuildTargetsManager.
 */
class MakefileBuildTargetsManagerState {
  /**
   * Stored as a list of elements named user-build-targets.
   */
  @get:XCollection(propertyElementName = "user-build-targets", style = XCollection.Style.v2)
  internal var userTargets: MutableList<BuildTarget> = ArrayList()

  companion object {
    internal fun fromMake(targets: List<MakefileBuildTarget>): MakefileBuildTargetsManagerState =
      MakefileBuildTargetsManagerState().apply { targets.mapTo(userTargets) { BuildTarget.fromMake(it) } }
  }
}
