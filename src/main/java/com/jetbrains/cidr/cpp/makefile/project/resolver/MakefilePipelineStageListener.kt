package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessOutputType

/**
 * Told what one stage of the Makefile resolver pipeline prints, e.g. the output of the make it
 * runs, when it starts and ends, and the problems it reports.
 */
interface MakefilePipelineStageListener {
  fun onOutput(text: String, outputType: ProcessOutputType)

  fun onStarted() {}

  fun onFinished(isSuccess: Boolean) {}

  fun onEvent(event: BuildEvent) {}
}
