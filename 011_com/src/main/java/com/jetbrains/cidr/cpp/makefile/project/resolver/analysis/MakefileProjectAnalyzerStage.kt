package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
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
}
