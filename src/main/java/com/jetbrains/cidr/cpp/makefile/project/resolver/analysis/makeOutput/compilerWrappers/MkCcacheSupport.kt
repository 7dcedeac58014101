/*
 * Removes a ccache wrapper from preprocessed make command lines so that the compiler or linker
 * command it wraps is analyzed in its place. preprocess passes warnings through unchanged, yields
 * nothing for any other non-command result, and sends commands to preprocessImpl. A command counts
 * as ccache when its first argument parses as a path that MkCcacheUtils recognizes. Its leading
 * ccache options are removed, and the rest is rewrapped as the same command kind, keeping the
 * original terminators.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx
import java.nio.file.InvalidPathException

class MkCcacheSupport(private val pathFactory: CPPPathFactory) : MkCommandLinePreprocessor {
    /**
     * directoryStack is not consulted; the decision rests only on the command's own arguments.
     */
    override fun preprocess(
        input: MkCommandLinePreprocessorResult,
        directoryStack: List<MkParsedArg>
    ): Sequence<MkCommandLinePreprocessorResult> =
        sequence {
            if (input is MkCommandLinePreprocessorResult.MkPreprocessedCommand) {
                yieldAll(
                    preprocessImpl(input)
                )
            } else if (input is MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning) {
                yield(input)
            }
        }

    private fun preprocessImpl(input: MkCommandLinePreprocessorResult.MkPreprocessedCommand): Sequence<MkCommandLinePreprocessorResult> {
        val args = input.args
        return sequence {
            if (isCcacheInvocation(args)) {
                // Index 0 is the ccache executable itself, so scanning starts at the first
                // argument after it.
                val ccacheArgs = args.subList(1, args.size)

                // Leading ccache options and end-of-options markers are dropped; the rest is the wrapped command
                val subcommand = ArrayList<MkParsedArg>()
                var ccacheArgumentsSeen = false
                for (arg in ccacheArgs) {
                    if (!ccacheArgumentsSeen && arg.isEndOfOptions()) {
                        continue
                    }
                    // The first non-option argument starts the wrapped command, and every later
                    // argument is kept. Example, assuming isCommandLineOption treats -x as an
                    // option: for "ccache -- -x gcc -c a.c", "--" is skipped, "-x" is dropped and
                    // "gcc -c a.c" remains.
                    if (!arg.isCommandLineOption()) {
                        ccacheArgumentsSeen = true
                    }
                    // End-of-options markers are dropped only before that point; those inside
                    // the wrapped command are kept.
                    if (ccacheArgumentsSeen) {
                        subcommand.add(arg)
                    }
                }
                // When ccache has only options, as in "ccache -s", the subcommand is empty and
                // nothing is yielded, so the command disappears from the output.
                if (subcommand.isNotEmpty()) {
                    val subcommandEx = MkParsedArgsEx(subcommand, args.startTerminator, args.endTerminator)
                    // The input's subtype is kept so later stages treat the wrapped command the
                    // same way. Any other MkPreprocessedCommand subtype becomes
                    // MkPreprocessedCompilationOrLinkCommand.
                    val output = when (input) {
                        is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand ->
                            MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand(
                                subcommandEx
                            )
                        is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand ->
                            MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand(
                                subcommandEx
                            )
                        is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand ->
                            MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand(
                                subcommandEx
                            )
                        else ->
                            MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationOrLinkCommand(
                                subcommandEx
                            )
                    }
                    yield(output)
                }
            } else {
                yield(input)
            }
        }
    }

    private fun isCcacheInvocation(args: List<MkParsedArg>): Boolean {
        // An empty argument list is never treated as ccache and passes through unchanged.
        return args.isNotEmpty() && isCcache(args[0].value)
    }

    private fun isCcache(s: String): Boolean {
        // A first argument that cannot form a path makes getPath throw. It then counts as not
        // ccache instead of aborting preprocessing.
        val path = try {
            pathFactory.getPath(s)
        } catch (ipe: InvalidPathException) {
            null
        }

        return if (path != null) {
            MkCcacheUtils.isCcache(path)
        } else false
    }
}
