/*
 * Turns make's standard output and error lines into analysis messages sent to the resolver,
 * running on one dedicated thread. Each stdout line is lexed against the directories currently
 * known; enter and leave results push and pop a directory stack, compilation commands are tagged
 * with the innermost known directory, and results that carry an analysis message are forwarded.
 * Stderr lines are lexed without directory context, and only their messages are forwarded. The
 * stack is unsynchronized shared state, so parse runs on the single-threaded context, which
 * dispose closes when it is an executor dispatcher.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.Disposable
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.makefile.MakefileLog.LOG
import com.jetbrains.cidr.cpp.makefile.channels.consumeEachBackslashContinuedLine
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.EnteringDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.EnteringUnknownDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.LeavingDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.LeavingUnknownDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.OtherCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MkAnalysisMessageAware
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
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
 * Project model parser.
 *
 * Receives Make output and error streams and sends [messages][MakefileAnalysisMessage]
 * to the resolver.
 *
 * [resolverState] – root resolver state
 * [pathMapper] – MAKE environment aware path mapper
 * [compilerResolver] – resolves the [OCCompilerKind] of a compiler in an environment
 * [singleThreadedMakeOutputReader] – coroutine dispatcher that has an underlying single-threaded executor.
 */
internal class MkProjectModelParser(

  resolverState: MakefileResolverState,

  pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),

  compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind = OCCompilerResolver.Companion::resolve,

  private val singleThreadedMakeOutputReader: CoroutineContext,

) : Disposable, MkPathMapper by pathMapper {

  /**
   * Wraps an ExecutorService as the dispatcher; by default a fresh single-thread executor is
   * created here, and dispose later closes it.
   */
  constructor(

    resolverState: MakefileResolverState,

    pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),

    compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind = OCCompilerResolver.Companion::resolve,

    singleThreadedMakeOutputReader: ExecutorService = newSingleThreadExecutor()

  ) : this(resolverState, pathMapper, compilerResolver, singleThreadedMakeOutputReader.asCoroutineDispatcher())

  /**
   * Only an ExecutorCoroutineDispatcher can be closed here; any other context passed to the
   * primary constructor is left open and a warning is logged.
   */
  override fun dispose() {
    when (val dispatcher = singleThreadedMakeOutputReader) {
      is ExecutorCoroutineDispatcher -> dispatcher.close()
      else -> LOG.warn("Unable to close the dispatcher ($MAKE_OUTPUT_READER_NAME): $singleThreadedMakeOutputReader")
    }
  }

  private val lexer: MkProjectModelLexer =
    MkProjectModelLexer(resolverState.projectPath, resolverState.environment, compilerResolver)

  /**
   * UnknownDirectory marks a directory entry whose path the lexer could not name, so the matching
   * leave still pops one element. Directory is a data class, so the leave check compares paths by
   * value.
   */
  internal sealed class DirectoryStackElement {
    data class Directory(val directoryPath: MkParsedArg) : DirectoryStackElement()
    object UnknownDirectory : DirectoryStackElement()
  }

  /**
   * The head is the innermost directory: push adds at the head and poll removes from it, returning
   * null when empty. It is touched only inside parse, on the single-threaded context.
   */
  internal val directoryStack = ArrayDeque<DirectoryStackElement>()

  /**
   * Computed once, on first use, through the delegated path mapper, then reused as the stack's
   * base and as the fallback directory.
   */
  private val envProjectPath: MkParsedArg by lazy {
    resolverState.projectPath.toEnvPath()
  }

  suspend fun parse(
    makeOutput: ReceiveChannel<String>,
    makeError: ReceiveChannel<String>,
    parserOutput: SendChannel<MakefileAnalysisMessage>,
  ) = withContext(singleThreadedMakeOutputReader + CoroutineName(MAKE_OUTPUT_READER_NAME)) {
    // Seeds the stack so that compilation commands seen before any "entering directory" line
    // resolve to the project path.
    directoryStack.push(envProjectPath.toDirectory())

    makeOutput.consumeEachBackslashContinuedLine { makeOutputLine: String ->
      check(!makeOutputLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeOutputLine" }

      // The lexer sees only known directories, innermost first. For example, a stack of
      // [Directory(b), Unknown, Directory(a), Directory(project)] is passed as [b, a, project].
      val lexResults = lexer.lex(makeOutputLine, directoryStack.asSequence()
        .filterIsInstance<DirectoryStackElement.Directory>()
        .map(DirectoryStackElement.Directory::directoryPath)
        .toList()
      )

      // One line can yield several results, handled in order, so a directory pushed earlier in the
      // line applies to later compilation commands in it.
      for (lexResult: MkProjectModelLexResult in lexResults) {
        @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
        when (lexResult) {
          is OtherCommand -> continue // The program outputs lines that don't relate to the project model at all

          is EnteringDirectory -> directoryStack.push(lexResult.directoryPath.toDirectory())

          is LeavingDirectory -> {
            // The element is removed even when it does not match. On an empty stack poll gives
            // null, which never equals a Directory, so the mismatch is logged rather than thrown.
            val currentDirectory = directoryStack.poll() // Drop the last scanned directory from the stack

            if (currentDirectory != lexResult.directoryPath.toDirectory()) {
              LOG.error(
                "${this::class.java.simpleName}: currentDirectory='${currentDirectory}' but leavingDirectory='${lexResult}'"
              )
            }
          }

          is EnteringUnknownDirectory -> directoryStack.push(DirectoryStackElement.UnknownDirectory)

          is LeavingUnknownDirectory -> {
            // The same pop-then-verify rule as for a known directory; here the popped element must
            // be the UnknownDirectory marker.
            val currentDirectory = directoryStack.poll() // Drop the last scanned directory from the stack

            if (currentDirectory != DirectoryStackElement.UnknownDirectory) {
              LOG.error(
                "${this::class.java.simpleName}: currentDirectory='${currentDirectory}' but leaving unknown directory"
              )
            }
          }

          is MkCompilationCommand -> {
            // Skips UnknownDirectory markers and takes the innermost known path.
            val currentDirectory = findCurrentDirectory()

            parserOutput.send(CompilationCommand(currentDirectory, lexResult.args))
          }

          is MkAnalysisMessageAware -> parserOutput.send(lexResult.toAnalysisMessage())

          else -> LOG.error(
            "${this::class.java.simpleName}: unexpected lexer output from the standard output stream: $lexResult"
          )
        }
      }
    }

    // Stderr is read only after the stdout channel is fully consumed, so all its messages follow
    // every stdout message; consumeEach consumes the channel when it finishes.
    makeError.consumeEach { makeErrorLine: String ->
      check(!makeErrorLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $makeErrorLine" }

      // No directory list is passed, and stderr results never change the directory stack.
      lexer.lexStderr(makeErrorLine).forEach { lexResult: MkProjectModelLexResult ->
        if (lexResult is MkAnalysisMessageAware) {
          parserOutput.send(lexResult.toAnalysisMessage())
        } else {
          LOG.error(
            "${this::class.java.simpleName}: unexpected lexer output from the standard error stream: $lexResult"
          )
        }
      }
    }
  }

  /**
   * Returns the first Directory from the head. If the stack holds only UnknownDirectory markers or
   * is empty, it logs an error and falls back to the project path; for example, [Unknown, Unknown]
   * yields envProjectPath.
   */
  private fun findCurrentDirectory() =
    directoryStack.asSequence()
      .filterIsInstance<DirectoryStackElement.Directory>()
      .firstOrNull()
      ?.directoryPath
    ?: envProjectPath.also {
      LOG.error("${this::class.java.simpleName}: directory stack is incorrect. Only Unknown there")
    }

  companion object {

    @NonNls
    private const val MAKE_OUTPUT_READER_NAME = "Single-threaded make output reader"

    private fun newSingleThreadExecutor(
      threadFactory: ThreadFactory = ConcurrencyUtil.newNamedThreadFactory(MAKE_OUTPUT_READER_NAME)
    ): ExecutorService {
      // Rejected tasks are dropped silently instead of throwing RejectedExecutionException. With
      // an unbounded queue, rejection happens only once the executor is shut down.
      val rejectedExecutionHandler = RejectedExecutionHandler { _, _ -> /* ignore */ }

      // One core thread, a maximum of one thread and an unbounded FIFO queue give strictly
      // sequential execution in submission order; the keep-alive time is irrelevant, since the
      // pool never grows beyond its single core thread.
      val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()).apply {
        this.rejectedExecutionHandler = rejectedExecutionHandler
        this.threadFactory = threadFactory
      }
      // Exposes only the ExecutorService interface of the pool
      return object : ExecutorService by executor {}
    }

    /**
     * Wraps a parsed path as a stack element, so pushes and the leave check build equal values
     * from the same path.
     */
    private fun MkParsedArg.toDirectory() = DirectoryStackElement.Directory(this)
  }
}
