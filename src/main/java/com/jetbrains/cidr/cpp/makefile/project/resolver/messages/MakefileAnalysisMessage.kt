package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/**
 * A message an analyzer stage sends to the project constructor.
 */
interface MakefileAnalysisMessage

/**
 * A problem found while the project is being analysed.
 */
interface MakefileError : MakefileAnalysisMessage {
  val description: String

  val details: String?
    get() = null
}

/**
 * A problem that stops the analysis.
 */
interface MakefileCriticalFailure : MakefileError {
  val cause: Throwable?
}
