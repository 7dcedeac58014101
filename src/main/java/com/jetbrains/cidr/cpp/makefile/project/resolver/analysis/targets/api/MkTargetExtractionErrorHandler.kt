package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * Reacts to make output the target reader cannot use; by default each one is recorded as an error
 * of the read.
 */
interface MkTargetExtractionErrorHandler {
  fun onUnexpectedStdout(accumulatingErrorHandler: MkErrorHandler, line: String) {
    accumulatingErrorHandler.addError("Unexpected make output: $line")
  }

  fun onUnexpectedStderr(accumulatingErrorHandler: MkErrorHandler, line: String) {
    accumulatingErrorHandler.addError("Unexpected make error output: $line")
  }

  fun onUnexpectedExitCode(accumulatingErrorHandler: MkErrorHandler, exitCode: Int) {
    accumulatingErrorHandler.addError("make exited with code $exitCode")
  }

  companion object {
    @JvmField
    val DEFAULT: MkTargetExtractionErrorHandler = object : MkTargetExtractionErrorHandler {}
  }
}
