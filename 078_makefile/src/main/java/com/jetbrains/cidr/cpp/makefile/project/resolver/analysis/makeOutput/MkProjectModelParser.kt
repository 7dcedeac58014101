/*
 * Converts make's standard output and standard error, received as line channels, into analysis
 * messages sent to one output channel. parse switches to a single-threaded reader context, then
 * reads stdout first. It joins backslash-continued lines, lexes each line, and tracks entering and
 * leaving directory events on a stack, so that each compilation command carries the innermost
 * known directory. After the stdout loop returns, it reads stderr and forwards only message
 * results. The directory stack is mutable state shared across the parse, and is touched only from
 * inside that reader context.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.Disposable
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.channels.MkChannels
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkAnalysisMessageAware
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.util.CPPPropertiesProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import org.jetbrains.annotations.NonNls

/**
 * The `environment` passed to the lexer comes from the MkEnvironmentAware delegation to
 * resolverState, and path mapping is delegated to pathMapper.
 */
class MkProjectModelParser(
  resolverState: MakefileResolverState,
  pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),
  compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind,
  propertiesProvider: CPPPropertiesProvider,
  private val singleThreadedMakeOutputReader: CoroutineContext
) : Disposable, MkEnvironmentAware by resolverState, MkPathMapper by pathMapper {

  /**
   * By default this creates a fresh single-thread executor and wraps it as a dispatcher, so
   * dispose can close it later.
   */
  constructor(
    resolverState: MakefileResolverState,
    pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),
    compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind,
    propertiesProvider: CPPPropertiesProvider,
    singleThreadedMakeOutputReader: ExecutorService = newSingleThreadExecutor()
  ) : this(resolverState, pathMapper, compilerResolver, propertiesProvider, singleThreadedMakeOutputReader.asCoroutineDispatcher())

  private val lexer = MkProjectModelLexer(resolverState.projectPath, environment, compilerResolver, propertiesProvider)
  /**
   * The stack's head is the innermost directory. It holds known directories and UnknownDirectory
   * markers, and parse seeds it with the project path at the bottom.
   */
  private val directoryStack = ArrayDeque<DirectoryStackElement>()
  /**
   * The project path is converted lazily, on its first use in parse or in the fallback of
   * findCurrentDirectory.
   */
  private val envProjectPath by lazy { resolverState.projectPath.toEnvPath() }

  override fun dispose() {
    // Only a dispatcher built from an executor can be closed here. Any other supplied context is
    // left open and logged.
    when (singleThreadedMakeOutputReader) {
      is ExecutorCoroutineDispatcher -> singleThreadedMakeOutputReader.close()
      else -> MakefileLog.LOG.warn("Unable to close the dispatcher ($MAKE_OUTPUT_READER_NAME): $singleThreadedMakeOutputReader")
    }
  }

  suspend fun parse(makeOutput: ReceiveChannel<String>, makeError: ReceiveChannel<String>, parserOutput: SendChannel<MakefileAnalysisMessage>) {
    withContext(singleThreadedMakeOutputReader + CoroutineName(MAKE_OUTPUT_READER_NAME)) {
      // The project path becomes the bottom entry, so compilation commands get a directory even
      // before make reports entering one.
      directoryStack.push(envProjectPath.toDirectory())

      MkChannels.consumeEachBackslashContinuedLine(makeOutput) { makeOutputLine ->
        check(!makeOutputLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeOutputLine" }

        // The lexer receives the known directories innermost first. Unknown markers are skipped,
        // so they never appear in this list.
        val lexResults = lexer.lex(makeOutputLine, directoryStack.asSequence().filterIsInstance<DirectoryStackElement.Directory>().map { it.directoryPath }.toList())
        for (lexResult in lexResults) {
          when (lexResult) {
            is MkProjectModelLexResult.OtherCommand -> {}
            is MkProjectModelLexResult.EnteringDirectory -> directoryStack.push(lexResult.directoryPath.toDirectory())
            is MkProjectModelLexResult.LeavingDirectory -> {
              // poll returns null on an empty stack. A mismatch is only logged, and the popped
              // entry stays removed. For example, with the stack [b, a, project], leaving a pops b
              // and logs a warning, which leaves [a, project].
              val currentDirectory = directoryStack.poll()
              if (currentDirectory != lexResult.directoryPath.toDirectory()) {
                MakefileLog.LOG.warn("${this::class.java.simpleName}: currentDirectory='$currentDirectory' but leavingDirectory='$lexResult'")
              }
            }
            is MkProjectModelLexResult.EnteringUnknownDirectory -> directoryStack.push(DirectoryStackElement.UnknownDirectory)
            is MkProjectModelLexResult.LeavingUnknownDirectory -> {
              // An unbalanced unknown-directory exit is logged at error level, while a mismatched
              // known directory only produces a warning.
              val currentDirectory = directoryStack.poll()
              if (currentDirectory != DirectoryStackElement.UnknownDirectory) {
                MakefileLog.LOG.error("${this::class.java.simpleName}: currentDirectory='$currentDirectory' but leaving unknown directory")
              }
            }
            is MkProjectModelLexResult.MkCompilationCommand -> {
              // The command is tagged with the directory that was current when its line was lexed,
              // because the stack changes as later lines arrive.
              val currentDirectory = findCurrentDirectory()
              val command = CompilationCommand(currentDirectory, lexResult.args)
              parserOutput.send(command)
            }
            is MkAnalysisMessageAware -> parserOutput.send(lexResult.toAnalysisMessage())
            else -> MakefileLog.LOG.error("${this::class.java.simpleName}: unexpected lexer output from the standard output stream: $lexResult")
          }
        }
      }

      // Stderr is read only after the stdout loop returns. Only message-like results are valid
      // here, and directory or command results are logged as errors.
      makeError.consumeEach { makeErrorLine ->
        check(!makeErrorLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeErrorLine" }

        val lexResults = lexer.lexStderr(makeErrorLine)
        for (lexResult in lexResults) {
          when (lexResult) {
            is MkAnalysisMessageAware -> parserOutput.send(lexResult.toAnalysisMessage())
            else -> MakefileLog.LOG.error("${this::class.java.simpleName}: unexpected lexer output from the standard error stream: $lexResult")
          }
        }
      }
    }
  }

  private fun findCurrentDirectory(): MkParsedArg {
    // The first Directory in head order is the innermost known one, so this skips any unknown
    // markers above it. For example, [Unknown, a, project] yields a.
    val top = directoryStack.asSequence().filterIsInstance<DirectoryStackElement.Directory>().firstOrNull()
    if (top == null) {
      MakefileLog.LOG.error("${this::class.java.simpleName}: directory stack is incorrect. Only Unknown there")
      // This case is reached only when the stack holds nothing but unknown markers, and it falls
      // back to the project path.
      return envProjectPath
    }
    return top.directoryPath
  }

  /**
   * UnknownDirectory is a singleton, so comparing with != against it is an identity check.
   * Directory compares by directoryPath because it is a data class.
   */
  private sealed class DirectoryStackElement {
    data class Directory(val directoryPath: MkParsedArg) : DirectoryStackElement()
    object UnknownDirectory : DirectoryStackElement()
  }

  private companion object {
    @NonNls
    private const val MAKE_OUTPUT_READER_NAME = "Single-threaded make output reader"

    private fun newSingleThreadExecutor(threadFactory: ThreadFactory = ConcurrencyUtil.newNamedThreadFactory(MAKE_OUTPUT_READER_NAME)): ExecutorService {
      val rejectedExecutionHandler = RejectedExecutionHandler { r, executor ->
        val executorState = when {
          executor.isTerminated -> "shut down, terminated"
          executor.isTerminating -> "shut down, terminating"
          executor.isShutdown -> "shut down"
          else -> "running"
        }

        MakefileLog.LOG.warn("Ignoring the task: $r, the executor is $executorState.")
      }

      // With exactly one thread and an unbounded queue, tasks run one at a time in submission
      // order.
      val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
      // A task submitted after shutdown is dropped with a warning, and no exception is thrown.
      executor.rejectedExecutionHandler = rejectedExecutionHandler
      executor.threadFactory = threadFactory

      // The wrapper delegates all calls to the executor and shuts it down when the wrapper itself
      // is finalized.
      return object : ExecutorService by executor {
        @Suppress("unused")
        protected fun finalize() {
          shutdown()
        }
      }
    }

    private fun MkParsedArg.toDirectory(): DirectoryStackElement.Directory = DirectoryStackElement.Directory(this)
  }
}
