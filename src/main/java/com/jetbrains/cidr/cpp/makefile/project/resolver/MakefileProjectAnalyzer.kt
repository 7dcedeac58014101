package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import kotlinx.coroutines.channels.SendChannel

/**
 * First stage of the resolver: finds what make does in the project and sends it on as analysis
 * messages.
 */
interface MakefileProjectAnalyzer {
  suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>)

  /**
   * How the compiler invocations are found: by parsing the output of a make run, or from a
   * compilation database that a generator writes.
   */
  enum class Type {
    OUTPUT_PARSING,
    COMP_DB
  }
}
