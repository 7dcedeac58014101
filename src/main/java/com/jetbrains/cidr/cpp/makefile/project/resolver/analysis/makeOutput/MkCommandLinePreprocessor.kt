package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

/**
 * One step in turning a command from make output into what it really runs (e.g. unwrapping a
 * compiler wrapper); a step may yield several results or none for one input.
 */
interface MkCommandLinePreprocessor {
  fun preprocess(input: MkCommandLinePreprocessorResult, directoryStack: List<MkParsedArg>): Sequence<MkCommandLinePreprocessorResult>
}
