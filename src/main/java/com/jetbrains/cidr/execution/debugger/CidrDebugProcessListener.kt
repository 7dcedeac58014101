package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.util.messages.Topic

/**
 * Told on the project's message bus when a debug process starts.
 */
interface CidrDebugProcessListener {
  fun processCreated(process: CidrDebugProcess, environment: ExecutionEnvironment?)

  companion object {
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<CidrDebugProcessListener> = Topic("CIDR debug processes", CidrDebugProcessListener::class.java)
  }
}
