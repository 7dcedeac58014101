/*
 * Rewrites the command stream that make output produces for Automake's VPATH idiom. It keeps the
 * pending `test -f` file and `echo` directory in two fields that persist across `preprocess`
 * calls. Each call either stores one of them and yields nothing, or passes a command through
 * `yieldAndResetState`. That method clears both fields and either replays the held commands before
 * the current one or drops them once they have been used. The caller must feed commands in their
 * original order and iterate each returned sequence before the next call, because the state is
 * read and changed only during iteration.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathUtils
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import com.jetbrains.cidr.cpp.makefile.util.command.transformLast
import com.jetbrains.cidr.cpp.makefile.util.concurrent.MkSingleThreadScope

import java.nio.file.Path

import javax.annotation.concurrent.NotThreadSafe

import kotlin.sequences.Sequence
import kotlin.sequences.SequenceScope
import kotlin.sequences.sequence

import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.NonNls

/**
 * GNU Automake "VPATH macro" support.
 *
 * Recognizes the `test -f $file` subshell command followed (after `||`) by the `echo $dir` command, holds both
 * back and checks the command that follows: if its last argument is `$file` and that file does not exist
 * relative to the current directory, `$dir` is prefixed to that argument.
 *
 * If the sequence is not completed, the held back commands are yielded unchanged before the current one.
 */
@NotThreadSafe
internal class MkAutomakeVpathMacroSupport(val localProjectDirectory: Path,
                                           pathMapper: MkPathMapper) : MkCommandLinePreprocessor,
                                                                       MkPathMapper by pathMapper {
  /**
   * Every `preprocess` call runs inside this scope, and any message it reports goes to the error
   * log; the two state fields below are not synchronized.
   */
  private val singleThreadScope = MkSingleThreadScope(javaClass.simpleName, "preprocess") { message ->
    LOGGER.error(message)
  }

  /**
   * Holds the third argument of the held-back `test -f` command; a non-null value means such a
   * command is pending.
   */
  private var relativeSourceFile: MkParsedArg? = null
  /**
   * Set only while `relativeSourceFile` is non-null, and cleared together with it, so a non-null
   * value here implies a non-null file.
   */
  private var sourceDirectory: MkParsedArg? = null

  /**
   * The sequence body runs only when the result is iterated, so the state fields are read and
   * written then, not when this method is called.
   */
  override fun preprocess(input: MkCommandLinePreprocessorResult,
                          directoryStack: List<MkParsedArg>): Sequence<MkCommandLinePreprocessorResult> {
    return singleThreadScope.ensureSingleThread {
      sequence<MkCommandLinePreprocessorResult> {
        when (input) {
          is MkCommandLinePreprocessorResult.MkPreprocessedCommand -> when {
            // The command is held back rather than yielded; a second `test -f` arriving in a row
            // replaces the stored file.
            isVpathMacroTestMinusF(input.args)    -> {
              this@MkAutomakeVpathMacroSupport.relativeSourceFile = getRelativeSourceFile(input.args)
              return@sequence
            }
            // With no pending `test -f`, both fields are null, so flushing yields just this `echo`
            // command.
            isVpathMacroEchoPath(input.args)      -> {
              if (this@MkAutomakeVpathMacroSupport.relativeSourceFile != null) {
                this@MkAutomakeVpathMacroSupport.sourceDirectory = getSourceDirectory(input.args)
                return@sequence
              } else {
                yieldAndResetState(input)
                return@sequence
              }
            }
            // Matches only when the last argument equals, by `==`, the file captured from `test
            // -f`.
            this@MkAutomakeVpathMacroSupport.sourceDirectory != null &&
            this@MkAutomakeVpathMacroSupport.relativeSourceFile != null &&
            input.args.last() == this@MkAutomakeVpathMacroSupport.relativeSourceFile   -> {
              val (sourceDirectory, relativeSourceFile) = (this@MkAutomakeVpathMacroSupport.sourceDirectory!! to this@MkAutomakeVpathMacroSupport.relativeSourceFile!!)
              when {
                // Only the exact value `./` counts here; the argument is kept as is, and the test
                // and echo commands are discarded.
                isCurrentDirectory(sourceDirectory)                                -> {
                  yieldAndResetState(input, yieldSubshellCommands = false)
                  return@sequence
                }
                else                                                               -> {
                  val errors = mutableListOf<String>()
                  // Uses the head of the directory stack, mapped to a local path, as the current
                  // directory. It falls back to the project directory when the stack is empty or
                  // mapping yields null. A relative head only triggers a warning and is still
                  // used.
                  val localCurrentDirectory = directoryStack.firstOrNull()?.also { directoryStackHead ->
                    if (!directoryStackHead.isAbsolute) {
                      LOGGER.warn("automake: the head of the directory stack: \"$directoryStackHead\" is not an absolute path")
                    }
                  }?.toLocalPath() ?: localProjectDirectory
                  if (LOGGER.isDebugEnabled) {
                    LOGGER.debug("automake: current directory is \"$localCurrentDirectory\" (local)")
                  }
                  // Mapping failures are collected rather than thrown; a null result makes the
                  // overlay file count as absent, so the prefix is applied.
                  val localOverlayFile = relativeSourceFile.toLocalPath { error ->
                    errors += "automake: failed to resolve \"$relativeSourceFile\" against \"$localCurrentDirectory\": $error"
                  }?.let { relativeOverlayFile ->
                    localCurrentDirectory.resolve(relativeOverlayFile)
                  }
                  val isOverlayFilePresent = localOverlayFile != null && MkPathUtils.isRegularFile(localOverlayFile)
                  if (LOGGER.isDebugEnabled) {
                    LOGGER.debug("automake: overlay file is \"$localOverlayFile\" (local, exists: $isOverlayFilePresent)")
                  }
                  // Computed only for the log; the source path has no effect on the rewritten
                  // command.
                  if (LOGGER.isDebugEnabled) {
                    val localSourceFile = sourceDirectory.resolve(relativeSourceFile).toLocalPath()?.let { relativeLocalSourceFile ->
                      localCurrentDirectory.resolve(relativeLocalSourceFile)
                    }?.normalize()
                    LOGGER.debug("automake: source file is \"$localSourceFile\" (local, exists: ${
                      localSourceFile?.let { MkPathUtils.isRegularFile(it) }
                    })")
                  }
                  // Errors are emitted ahead of the command they concern.
                  yieldAll(errors.asSequence().map { error -> MkCommandLinePreprocessorResult.MkPreprocessorError(error) })

                  // the held back subshell commands are consumed; only a missing overlay file needs the source directory
                  val command = if (isOverlayFilePresent) input else input.copy { args ->
                    args.transformLast { prevArg ->
                      sourceDirectory + prevArg
                    }
                  }
                  // For example, with echo `../src/` and last argument `foo.c`, a missing local
                  // `foo.c` turns that argument into `../src/foo.c`.
                  yieldAndResetState(command,
                              yieldSubshellCommands = false)
                }
              }
            }
            else                                                                             -> {
              // Any other command breaks the idiom, so the held commands are replayed before it.
              yieldAndResetState(input)
              return@sequence
            }
          }
          else                                  -> {
            // Results that are not commands also end a pending sequence.
            yieldAndResetState(input)
          }
        }
      }
    }
  }

  /**
   * Yields, in order: the held `test -f`, then the held `echo`, then `result`. The two held
   * commands are rebuilt with `OTHER` terminators, not their original subshell and `||` ones.
   */
  private suspend fun SequenceScope<MkCommandLinePreprocessorResult>.yieldAndResetState(result: MkCommandLinePreprocessorResult,
                                                                                        yieldSubshellCommands: Boolean = true) {
    // Both fields are cleared before the first `yield` suspends, so the state is already reset
    // whenever the consumer resumes or abandons the sequence.
    val savedRelativeSourceFile = this@MkAutomakeVpathMacroSupport.relativeSourceFile.also { this@MkAutomakeVpathMacroSupport.relativeSourceFile = null }
    val savedSourceDirectory = this@MkAutomakeVpathMacroSupport.sourceDirectory.also { this@MkAutomakeVpathMacroSupport.sourceDirectory = null }

    if (yieldSubshellCommands) {
      if (savedRelativeSourceFile != null) {
        yield(MkPreprocessedRegularCommand(args(arg("test"),
                                                arg("-f"),
                                                savedRelativeSourceFile)))
      }
      if (savedSourceDirectory != null) {
        yield(MkPreprocessedRegularCommand(args(arg("echo"),
                                                savedSourceDirectory)))
      }
    }
    yield(result)
  }

  companion object {
    @NonNls
    private const val CURRENT_DIRECTORY = "./"

    private val LOGGER: Logger = Logger.getInstance(MkAutomakeVpathMacroSupport::class.java)

    /**
     * Requires exactly three arguments, with the command opening a subshell and ending at `||`;
     * the file argument's value is not checked.
     */
    fun isVpathMacroTestMinusF(args: MkParsedArgsEx): Boolean {
      return args.startTerminator == MkCommandTerminatorType.SUBSHELL_START &&
        args.endTerminator == MkCommandTerminatorType.DOUBLE_PIPE &&
        args.size == 3 &&
        args[0].value == "test" &&
        args[1].value == "-f"
    }

    private fun getRelativeSourceFile(args: List<MkParsedArg>): MkParsedArg = args[2]

    /**
     * Requires exactly two arguments, with the command starting after `||` and closing the
     * subshell.
     */
    fun isVpathMacroEchoPath(args: MkParsedArgsEx): Boolean {
      return args.startTerminator == MkCommandTerminatorType.DOUBLE_PIPE &&
        args.endTerminator == MkCommandTerminatorType.SUBSHELL_END &&
        args.size == 2 &&
        args[0].value == "echo"
    }

    private fun getSourceDirectory(args: List<MkParsedArg>): MkParsedArg = args[1]

    private fun isCurrentDirectory(dir: MkParsedArg): Boolean = dir.value == CURRENT_DIRECTORY

    private fun arg(@Language("sh") arg: String): MkParsedArg = MkParsedArg(arg)

    /**
     * Builds an argument list whose start and end terminators are both `OTHER`, so replayed
     * commands no longer match either idiom check.
     */
    private fun args(vararg args: MkParsedArg): MkParsedArgsEx = MkParsedArgsEx(listOf(*args),
                                                                                MkCommandTerminatorType.OTHER,
                                                                                MkCommandTerminatorType.OTHER)
  }
}
