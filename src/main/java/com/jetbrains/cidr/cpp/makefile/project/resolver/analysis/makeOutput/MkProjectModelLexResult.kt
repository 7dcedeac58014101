package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisWarningMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeOutputError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkAnalysisMessageAware
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand

/**
 * What [MkProjectModelLexer] makes of one line of make's output.
 */
sealed class MkProjectModelLexResult {
  /** make, or a `cd` in a command, enters a directory (an env path). */
  data class EnteringDirectory(val directoryPath: MkParsedArg) : MkProjectModelLexResult()

  /** make leaves a directory, or a command's `cd` ends with its line. */
  data class LeavingDirectory(val directoryPath: MkParsedArg) : MkProjectModelLexResult()

  object EnteringUnknownDirectory : MkProjectModelLexResult()

  object LeavingUnknownDirectory : MkProjectModelLexResult()

  /** A command that compiles nothing. */
  object OtherCommand : MkProjectModelLexResult()

  /** A compiler invocation; the first argument is the compiler. */
  data class MkCompilationCommand(val args: List<MkParsedArg>) : MkProjectModelLexResult()

  /** A directory change whose target cannot be known, so later commands may be placed wrong. */
  data class MkUntrackableDirectoryChange(val command: MkRawCommand) : MkProjectModelLexResult(), MkAnalysisMessageAware {
    override fun toAnalysisMessage(): MakefileAnalysisMessage =
      AnalysisWarningMessage("The directory change cannot be followed: $command")
  }

  /** make tells that nothing is to be done, or that a target is up to date. */
  data class MkMakeServiceMessage(val message: String) : MkProjectModelLexResult(), MkAnalysisMessageAware {
    override fun toAnalysisMessage(): MakefileAnalysisMessage = AnalysisInfoMessage(message)
  }

  data class MkMakeError(val message: String) : MkProjectModelLexResult(), MkAnalysisMessageAware {
    override fun toAnalysisMessage(): MakefileAnalysisMessage = MakeOutputError(message)
  }

  /** make stops (or, with --keep-going, gives up a target). */
  data class MkMakeFatalError(val message: String) : MkProjectModelLexResult(), MkAnalysisMessageAware {
    override fun toAnalysisMessage(): MakefileAnalysisMessage = MakeOutputError(message)
  }

  data class MkNoRuleToMakeTarget(val message: String, val target: String) : MkProjectModelLexResult(), MkAnalysisMessageAware {
    override fun toAnalysisMessage(): MakefileAnalysisMessage = MakeOutputError(message)
  }

  data class MkLexerWarning(val message: String) : MkProjectModelLexResult(), MkAnalysisMessageAware {
    override fun toAnalysisMessage(): MakefileAnalysisMessage = AnalysisWarningMessage(message)
  }
}
