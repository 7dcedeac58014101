package com.jetbrains.cidr.execution.build.runners

import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * One queue of build sessions per build system of a project, so that builds of one build system
 * run one after another while builds of different build systems may overlap.
 */
@Service(Service.Level.PROJECT)
class CidrBuildSessionsQueueManager(private val project: Project) {
  private val queues = ConcurrentHashMap<String, BackgroundTaskQueue>()

  fun buildQueue(buildSystemId: String): BackgroundTaskQueue =
    queues.computeIfAbsent(buildSystemId) { BackgroundTaskQueue(project, "CidrBuildSessionsQueueManager-$it") }
}
