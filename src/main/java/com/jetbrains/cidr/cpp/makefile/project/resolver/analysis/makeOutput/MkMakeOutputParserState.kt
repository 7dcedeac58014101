package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

/**
 * State recording properties of interest of the Make output being analysed.
 */
internal interface MkMakeOutputParserState {

  /**
   * Compilation commands that are in the output being analysed.
   */
  val compilationCommands: Set<MkCompilerInvocation>

  /**
   * How many "service messages" were found in the output being analysed.
   */
  val makeServiceMessages: Int

  /**
   * How many invocations of Make were found in the output being analysed.
   */
  val makeInvocations: Int

  /**
   * How many changes of the current working directory were found in the output being analysed.
   */
  val directoryChanges: Int
}
