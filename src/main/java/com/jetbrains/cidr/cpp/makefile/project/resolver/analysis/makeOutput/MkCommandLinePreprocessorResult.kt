package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx

/**
 * What a [MkCommandLinePreprocessor] yields: a command of some kind, or a warning.
 */
sealed class MkCommandLinePreprocessorResult {
  sealed class MkPreprocessedCommand(val args: MkParsedArgsEx) : MkCommandLinePreprocessorResult() {
    /** A command not known to compile or link anything (yet). */
    class MkPreprocessedRegularCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args)

    /** A command that compiles sources. */
    class MkPreprocessedCompilationCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args)

    /** A command that compiles assembler sources. */
    class MkPreprocessedAsmCompilationCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args)

    /** A command that links objects. */
    class MkPreprocessedLinkCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args)

    /** A command that compiles or links, which one is not known. */
    class MkPreprocessedCompilationOrLinkCommand(args: MkParsedArgsEx) : MkPreprocessedCommand(args)

    override fun toString(): String = "${javaClass.simpleName}$args"

    /** The command of the same kind with the arguments [transform] makes of these. */
    fun copy(transform: (MkParsedArgsEx) -> MkParsedArgsEx): MkPreprocessedCommand {
      val newArgs = transform(args)
      return when (this) {
        is MkPreprocessedRegularCommand -> MkPreprocessedRegularCommand(newArgs)
        is MkPreprocessedCompilationCommand -> MkPreprocessedCompilationCommand(newArgs)
        is MkPreprocessedAsmCompilationCommand -> MkPreprocessedAsmCompilationCommand(newArgs)
        is MkPreprocessedLinkCommand -> MkPreprocessedLinkCommand(newArgs)
        is MkPreprocessedCompilationOrLinkCommand -> MkPreprocessedCompilationOrLinkCommand(newArgs)
      }
    }
  }

  open class MkCommandLinePreprocessorWarning(val message: String) : MkCommandLinePreprocessorResult() {
    override fun toString(): String = message
  }

  /** A command a preprocessor could not handle as it should; the lexer reports it as a warning. */
  class MkPreprocessorError(message: String) : MkCommandLinePreprocessorWarning(message)
}

/**
 * Runs [args] through the [preprocessors] in order, each one getting every result of the one
 * before it.
 */
internal fun fold(preprocessors: List<MkCommandLinePreprocessor>,
                  args: MkParsedArgsEx,
                  directoryStack: List<com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg>): Sequence<MkCommandLinePreprocessorResult> =
  preprocessors.fold(sequenceOf<MkCommandLinePreprocessorResult>(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(args))) { results, preprocessor ->
    results.flatMap { preprocessor.preprocess(it, directoryStack) }
  }
