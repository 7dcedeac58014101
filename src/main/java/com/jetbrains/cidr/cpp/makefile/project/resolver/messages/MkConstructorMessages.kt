package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import java.nio.file.Path

/**
 * A message the project constructor sends to the resolver.
 */
interface MakefileConstructorMessage

/** The module tree the constructor built; its last message. */
data class ModuleStructureMessage(val moduleStructure: DataNode<ModuleData>) : MakefileConstructorMessage

/** A command the constructor could not turn into a resolve configuration. */
interface ConstructorError : MakefileConstructorMessage, MakefileError

/** A constructor message that tells of no problem. */
interface ConstructorInfoMessage : ConstructorError

/** A problem after which no project is built. */
interface CriticalConstructorFailure : ConstructorError, MakefileCriticalFailure

/** An analysis error handed on; the analyzer has reported it already. */
open class ConstructorAnalysisError(val error: AnalysisError) : ConstructorError {
  override val description: String
    get() = error.description
}

class CriticalConstructorAnalysisError(error: CriticalAnalysisFailure) : ConstructorAnalysisError(error), CriticalConstructorFailure {
  override val cause: Throwable?
    get() = (error as CriticalAnalysisFailure).cause
}

/** The analysis as a whole failed. */
data class CriticalConstructorStatus(val status: MakefileCriticalFailure) : CriticalConstructorFailure {
  override val description: String
    get() = status.description
  override val cause: Throwable?
    get() = status.cause
}

/** The analysis ended well. */
data class ConstructorAnalysisStatus(val status: AnalysisStatus) : MakefileConstructorMessage

fun AnalysisError.toConstructorError(): ConstructorError =
  if (this is CriticalAnalysisFailure) CriticalConstructorAnalysisError(this) else ConstructorAnalysisError(this)

fun AnalysisStatus.toConstructorStatus(): MakefileConstructorMessage =
  if (this is MakefileCriticalFailure) CriticalConstructorStatus(this) else ConstructorAnalysisStatus(this)

data class CacheUsedInfoMessage(val count: Int) : ConstructorInfoMessage {
  override val description: String
    get() = "Commands of $count files are taken from the previous load"
}

data class AssemblyFileIgnored(val file: Path) : ConstructorInfoMessage {
  override val description: String
    get() = "Assembly file is ignored: $file"
}

data class LinkCommandError(val args: List<MkParsedArg>) : ConstructorInfoMessage {
  override val description: String
    get() = "Link command is skipped: ${args.joinToString(" ")}"
}

data class CommandSplitError(val args: List<MkParsedArg>) : ConstructorError {
  override val description: String
    get() = "Cannot split the command: ${args.joinToString(" ")}"
}

data class NoInputFileError(val args: List<MkParsedArg>) : ConstructorError {
  override val description: String
    get() = "No input file in the command: ${args.joinToString(" ")}"
}

data class CommandLineParseError(val args: List<MkParsedArg>, val cause: Throwable? = null) : ConstructorError {
  override val description: String
    get() = "Cannot parse the command line: ${args.joinToString(" ")}" + (cause?.message?.let { ": $it" } ?: "")
}

data class CommandParseError(val result: CPPCommandParserResult.CPPCommandParserFailure) : ConstructorError {
  override val description: String
    get() = result.getDescription()
}

data class UnresolvedCompilerError(val exception: CPPCompilationCommandConverter.UnresolvedCompilerException,
                                   val commandLine: List<MkParsedArg>) : ConstructorError {
  override val description: String
    get() = exception.message ?: exception.toString()
  override val details: String
    get() = commandLine.joinToString(" ")
}

data class UnknownError(val cause: Throwable) : ConstructorError {
  override val description: String
    get() = cause.message ?: cause.toString()
}

/** Clangd is needed to parse compiler command lines. */
class ClangdDisabledFailure : CriticalConstructorFailure {
  override val description: String
    get() = MakefileBundle.message("clangd.disabled.error.message")
  override val cause: Throwable?
    get() = null
}

/** Makefile projects are loaded with local toolchains only. */
class RemoteNotSupportedFailure : MakefileError {
  override val description: String
    get() = MakefileBundle.message("remote.not.supported.warning.message")
}

/** The error as the exception a failed resolve throws. */
fun MakefileError.asException(): Exception =
  Exception(description, (this as? MakefileCriticalFailure)?.cause)
