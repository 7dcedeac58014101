package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.execution.process.ProcessOutputType

/**
 * Told what one stage of the Makefile resolver pipeline prints, e.g. the output of the make it
 * runs.
 */
interface MakefilePipelineStageListener {
  fun onOutput(text: String, outputType: ProcessOutputType)
}
