package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.execution.process.ProcessNotCreatedException
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.external.system.model.ExternalModule

/**
 * A problem an analyzer stage found; the stage goes on.
 */
interface AnalysisError : MakefileError

/**
 * A problem after which the analyzer stage counts as failed.
 */
open class CriticalAnalysisFailure(override val description: String, override val cause: Throwable? = null) :
  AnalysisError, MakefileCriticalFailure {
  override fun toString(): String = "${javaClass.simpleName}($description)"
}

/** make could not be started. */
class ProcessNotCreatedFailure(e: ProcessNotCreatedException) : CriticalAnalysisFailure(e.message ?: e.toString(), e)

/**
 * A problem that is printed to the build output as it is, rather than shown as an issue.
 */
interface MakefileStatusMessage {
  val message: String
}

/** A line in which make itself tells of an error. */
data class MakeOutputError(val line: String) : AnalysisError, MakefileStatusMessage {
  override val description: String
    get() = line

  override val message: String
    get() = line + "\n"
}

/** Something the analysis could not follow and the user should know of. */
data class AnalysisWarningMessage(override val description: String) : MakefileError

/** Something make tells that is no problem. */
data class AnalysisInfoMessage(override val description: String) : MakefileError

/** A compiler invocation make runs in [directory]. */
data class CompilationCommand(val directory: MkParsedArg, val args: List<MkParsedArg>) : MakefileAnalysisMessage

/** A command stored by the previous load, for a file this make run did not compile. */
data class StoredCompilationCommand(val command: CPPCommandObject) : MakefileAnalysisMessage

/** A module another tool has already resolved. */
data class ExternalModuleMessage(val module: ExternalModule) : MakefileAnalysisMessage

/**
 * What the whole analysis came to; it is the last message the analyzer sends.
 */
interface AnalysisStatus : MakefileAnalysisMessage

data class AnalysisFinishedStatus(val isSuccess: Boolean) : AnalysisStatus

/** A stage failed. */
object AnalysisFinishedFailure : AnalysisStatus, MakefileCriticalFailure {
  override val description: String
    get() = "Makefile project analysis failed"
  override val cause: Throwable?
    get() = null
}

/** No stage found a compiler invocation. */
object AnalysisFinishedNothingFoundFailure : AnalysisStatus, MakefileCriticalFailure {
  override val description: String
    get() = "No compiler invocations were found in the output of make"
  override val cause: Throwable?
    get() = null
}

/**
 * A lexer result that stands for an analysis message.
 */
interface MkAnalysisMessageAware {
  fun toAnalysisMessage(): MakefileAnalysisMessage
}
