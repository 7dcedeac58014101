/*
 * Both stage listeners lock on the one arbiter instance, so a call from analysis and a call from
 * construction never run at the same time. Each listener keeps its own start event, so every
 * finish is reported against the start of its own stage.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.jetbrains.cidr.cpp.makefile.MakefileUtil

/**
 * Hands what the analyzer and the constructor report to the task's listener. The two stages run at the same time, so
 * their reports are passed on one at a time.
 */
class MakefileListenerArbiter(private val state: MakefileResolverState) {
  /**
   * The prefix names the event this stage reports when it starts.
   */
  val analyzerListener: MakefilePipelineStageListener = StageListener("analysis")

  val constructorListener: MakefilePipelineStageListener = StageListener("construction")

  private inner class StageListener(private val eventPrefix: String) : MakefilePipelineStageListener {
    // Set by onStarted and cleared by onFinished; a finish without a start, or a second finish,
    // reports nothing.
    private var startEvent: MakefileUtil.EventData? = null

    override fun onStarted() = synchronized(this@MakefileListenerArbiter) {
      startEvent = MakefileUtil.reportEventStart(eventPrefix, state.taskId, state.listener)
    }

    override fun onFinished(isSuccess: Boolean) = synchronized(this@MakefileListenerArbiter) {
      startEvent?.let { MakefileUtil.reportEventFinish(!isSuccess, it, state.taskId, state.listener) }
      startEvent = null
    }

    override fun onOutput(text: String, outputType: ProcessOutputType) = synchronized(this@MakefileListenerArbiter) {
      // Standard and system output are both passed as standard output; only STDERR is marked as
      // error output.
      state.listener.onTaskOutput(state.taskId, text, outputType != ProcessOutputType.STDERR)
    }

    override fun onEvent(event: BuildEvent) = synchronized(this@MakefileListenerArbiter) {
      // Wrapped with the task id so the listener can tie the event to this load.
      state.listener.onStatusChange(ExternalSystemBuildEvent(state.taskId, event))
    }
  }
}
