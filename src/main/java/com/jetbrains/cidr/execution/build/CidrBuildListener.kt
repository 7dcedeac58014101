package com.jetbrains.cidr.execution.build

import com.intellij.util.messages.Topic

/**
 * Hears when a build starts and when it finishes, with the build's event and result.
 */
interface CidrBuildListener {
  fun beforeStarted(buildEvent: CidrBuildEvent) {}

  fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {}

  companion object {
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<CidrBuildListener> = Topic(CidrBuildListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
