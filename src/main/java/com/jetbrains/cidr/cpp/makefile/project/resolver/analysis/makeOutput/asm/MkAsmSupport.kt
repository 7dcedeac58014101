/*
 * Reclassifies a preprocessed command as an assembly compilation command when its first argument
 * maps to a known assembler, yielding exactly one result per input and passing every other input
 * through unchanged.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.asm

import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathUtils
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import kotlin.sequences.sequence

class MkAsmSupport(pathMapper: MkPathMapper) : MkCommandLinePreprocessor, MkPathMapper by pathMapper {
    override fun preprocess(
        input: MkCommandLinePreprocessorResult,
        directoryStack: List<MkParsedArg>
    ): Sequence<MkCommandLinePreprocessorResult> = sequence {
        // Already-classified assembly commands are returned as they are, so running this step
        // again does not rebuild them.
        if (input is MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand) {
            yield(input)
            return@sequence
        }
        if (input is MkCommandLinePreprocessorResult.MkPreprocessedCommand) {
            // A command whose executable is a known assembler is treated as an assembly compilation
            if (input.args.isNotEmpty() && isKnownAssembler(input.args[0])) {
                // The new command keeps the whole argument list, assembler at index 0 included;
                // directoryStack is never read.
                yield(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand(input.args))
                return@sequence
            }
        }
        yield(input)
    }

    private fun isKnownAssembler(s: MkParsedArg): Boolean {
        // An argument the delegated path mapper cannot turn into a local path counts as not an
        // assembler.
        val path = s.toLocalPath() ?: return false
        return MkPathUtils.isKnownAssembler(path)
    }
}
