package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.util.messages.Topic

/**
 * Told of the whole list of Makefile build targets each time it changes.
 */
interface MakefileBuildTargetsManagerListener {
  fun targetsUpdated(targets: List<MakefileBuildTarget>)

  companion object {
    @JvmField
    val TOPIC: Topic<MakefileBuildTargetsManagerListener> =
      Topic.create("Makefile build targets", MakefileBuildTargetsManagerListener::class.java)
  }
}
