package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import kotlinx.coroutines.channels.SendChannel
import org.jetbrains.annotations.NonNls

/**
 * One stage of the project analysis: it sends what it finds to the channel and prints through its
 * listener.
 */
interface MakefileProjectAnalyzerStage {
  val type: Type

  val listener: MakefilePipelineStageListener

  @get:NonNls
  val name: String
    get() = type.name

  suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>)

  enum class Type {
    COMP_DB,
    MAKE_OUTPUT,
    BUILD_TARGETS,
    CLEAN
  }

  /**
   * Reports the start and end of one stage as an event of its own, and hands what the stage prints and reports to
   * the listener of the whole analysis.
   */
  class Listener(
    private val type: Type,
    private val resolverState: MakefileResolverState,
    private val parent: MakefilePipelineStageListener,
  ) : MakefilePipelineStageListener {
    private var startEvent: MakefileUtil.EventData? = null

    override fun onStarted() {
      startEvent = MakefileUtil.reportEventStart(type.name.lowercase(), resolverState.taskId, resolverState.listener)
    }

    override fun onFinished(isSuccess: Boolean) {
      startEvent?.let { MakefileUtil.reportEventFinish(!isSuccess, it, resolverState.taskId, resolverState.listener) }
      startEvent = null
    }

    override fun onOutput(text: String, outputType: ProcessOutputType) = parent.onOutput(text, outputType)

    override fun onEvent(event: BuildEvent) = parent.onEvent(event)
  }
}
