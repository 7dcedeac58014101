package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage

/**
 * Prints the output of the make a stage runs through the stage's listener.
 */
internal class MakeProcessListener(private val stage: MakefileProjectAnalyzerStage) : ProcessAdapter() {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    (outputType as? ProcessOutputType)?.let { stage.listener.onOutput(event.text, it) }
  }
}

/**
 * Runs make's command line to its end with the listener attached.
 */
internal class ContentReaderFunction(private val listener: ProcessListener) : (GeneralCommandLine) -> ProcessOutput {
  override fun invoke(commandLine: GeneralCommandLine): ProcessOutput =
    CapturingProcessHandler(commandLine).apply { addProcessListener(listener) }.runProcess()
}
