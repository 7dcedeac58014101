/*
 * Checks how MkDefaultParserState decides that a command line is a compiler invocation. Its
 * executable must resolve to a compiler through the given resolver function, and it must carry at
 * least one argument. Both the raw-string and the parsed-argument forms of the check are covered.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MkCompilerResolutionCapablesTest {
  @Test
  fun aCommandIsACompilerInvocationWhenItsExecutableResolvesToACompilerAndHasArguments() {
    startApplication(emptyList())
    val environment = CPPToolchains.createCPPEnvironment(null, null, null, EnvironmentProblems(), false, null)!!
    // The state gets OCCompilerResolver's resolve as its way to map an executable to a compiler.
    val state = MkDefaultParserState(OCCompilerResolver.Companion::resolve)

    assertTrue(state.isCompilerInvocation(MkRawCommand("/usr/bin/gcc -c main.c -o main.o"), environment))
    assertTrue(state.isCompilerInvocation(listOf(MkParsedArg("clang++"), MkParsedArg("-c"), MkParsedArg("a.cpp")), environment))
    // Worked case: gcc alone has a compiler executable but zero arguments, so it is no invocation.
    assertFalse(state.isCompilerInvocation(listOf(MkParsedArg("/usr/bin/gcc")), environment))
    // echo resolves to no compiler, even though its text names a C source.
    assertFalse(state.isCompilerInvocation(MkRawCommand("echo compiling main.c"), environment))
  }
}
