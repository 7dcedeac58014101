/*
 * Feeds single make output lines to MkProjectModelLexer and checks the tokens it yields: entering
 * and leaving directories, compiler commands, untrackable directory changes, other commands, and
 * make's no-rule error. The lexer is built for /work with an environment for the current OS
 * toolchain. Every line is lexed with the same one-path list as its second argument.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.idea.startApplication
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.EnteringDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.LeavingDirectory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkNoRuleToMakeTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.MkUntrackableDirectoryChange
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.OtherCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class MkProjectModelLexerTest {
  @Test
  fun directoryChangesCompilersAndMakeErrorsAreTold() {
    startApplication(emptyList())
    val lexer = MkProjectModelLexer(Path.of("/work"), CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT)))
    fun lex(line: String) = lexer.lex(line, listOf(MkParsedArg("/work"))).toList()
    // Builds an expected argument list from plain strings.
    fun args(vararg values: String) = values.map(::MkParsedArg)

    // make's own entering message yields the directory as printed, already absolute.
    assertEquals(listOf(EnteringDirectory(MkParsedArg("/work/sub"))), lex("make[1]: Entering directory '/work/sub'"))
    // A cd on the command line holds for the rest of that line only.
    assertEquals(listOf(EnteringDirectory(MkParsedArg("/work/lib")), MkCompilationCommand(args("gcc", "-c", "a.c")),
                        LeavingDirectory(MkParsedArg("/work/lib"))), lex("cd lib && gcc -c a.c"))
    // pushd gives MkUntrackableDirectoryChange rather than an EnteringDirectory.
    assertTrue(lex("pushd lib").single() is MkUntrackableDirectoryChange)
    // An unknown tool is a compiler with an essential flag, or with three flags of interest; two are not enough.
    assertEquals(MkCompilationCommand(args("tool", "-std=c99", "a.c")), lex("tool -std=c99 a.c").single())
    // Two -D flags alone give OtherCommand.
    assertEquals(OtherCommand, lex("tool -DA -DB a.c").single())
    // Adding -Iinc makes three flags, enough for a compilation.
    assertTrue(lex("tool -DA -DB -Iinc a.c").single() is MkCompilationCommand)
    // An assembler is no compiler, whatever flags it takes, also behind ccache.
    assertEquals(OtherCommand, lex("ccache as -DA -DB -Iinc -o a.o a.s").single())
    // The error line yields the missing target name gen.h.
    assertEquals("gen.h", (lex("make: *** No rule to make target 'gen.h'.  Stop.").single() as MkNoRuleToMakeTarget).target)
  }
}
