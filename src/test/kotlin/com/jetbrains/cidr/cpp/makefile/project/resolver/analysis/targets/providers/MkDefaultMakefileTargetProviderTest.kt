/*
 * Checks that MkDefaultMakefileTargetProvider reads targets, phony marks, pattern rules and
 * variables out of make's database, and how it filters targets and reports errors. MakeRunner is
 * the content reader the provider drives. It runs make with the provider's switches in the
 * Makefile directory, hands stderr and stdout lines to the given callbacks, and reports exit codes
 * above 1. project() writes the one Makefile and source shared by both tests, and the runner's cc
 * argument decides whether CC comes from the environment.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.providers

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeTargetInternal
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionFlags
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.isSuccessful
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class MkDefaultMakefileTargetProviderTest {
  /** Runs the real make in the directory, as the resolver does. */
  private class MakeRunner(private val cc: String?) : MkMakefileContentReader {
    override fun read(input: MkMakeInput, makeArgs: MakeSwitchBuilder, onStdout: MkMakeEnvironmentProvider.(String) -> Unit,
                      onStderr: (String) -> Unit, onUnexpectedExitCode: (Int) -> Unit, errorHandler: MkErrorHandler) {
      // The object supplies cc and cxx. Its makeEnvironment map is added to make's process
      // environment, and it is the receiver of every onStdout call.
      val environment = object : MkMakeEnvironmentProvider {
        // A null cc leaves no compiler set through this object.
        override val cc = this@MakeRunner.cc?.let(::MkParsedArg)
        override val cxx: MkParsedArg? = null
      }
      // input must be a MakefileDirectory, or the cast throws ClassCastException.
      val process = ProcessBuilder(listOf("make") + makeArgs.build())
        .directory((input as MkMakeInput.MakefileDirectory).directory.toFile())
        .also { it.environment().putAll(environment.makeEnvironment) }
        .start()
      // Every stderr line goes to onStderr before any stdout line is handled.
      process.errorStream.bufferedReader().readLines().forEach(onStderr)
      // onStdout runs with the environment as receiver, so the provider's parsing can read cc and
      // cxx.
      process.inputStream.bufferedReader().readLines().forEach { environment.onStdout(it) }
      val exitCode = process.waitFor()
      // Worked case: exit code 2, as for a missing target, calls onUnexpectedExitCode(2), while 0
      // and 1 do not.
      if (exitCode > 1) onUnexpectedExitCode(exitCode) // 1: --question found targets to remake
    }
  }

  private fun project(dir: Path): Path {
    // CC ?= gcc assigns only when CC is not already set, so a CC from the environment wins.
    // sub/thing carries a slash for the filtering checks.
    Files.writeString(dir.resolve("Makefile"), """
      CC ?= gcc
      CFLAGS = -O2
      .PHONY: all clean
      all: app
      app: main.o
      	${'$'}(CC) -o app main.o
      %.o: %.c
      	${'$'}(CC) ${'$'}(CFLAGS) -c ${'$'}< -o ${'$'}@
      clean:
      	rm -f app *.o
      sub/thing:
      	touch sub/thing
    """.trimIndent())
    Files.writeString(dir.resolve("main.c"), "int main() { return 0; }\n")
    return dir
  }

  @Test
  fun `reads targets, phony marks, pattern rules and makefile variables from make's database`(@TempDir dir: Path) {
    // cc = "cc" puts CC into make's environment.
    val result = MkDefaultMakefileTargetProvider(MakeRunner(cc = "cc"))
      .readTargets(MkMakeInput.MakefileDirectory(project(dir)), MkTargetExtractionFlags.DEFAULT_FLAGS, MkTargetExtractionErrorHandler.DEFAULT)
    // The errors are the failure message.
    assertTrue(result.isSuccessful, result.errors.toString())
    // all and clean are phony, app and main.o are not, and main.o comes from the %.o pattern
    // applied to main.c.
    assertTrue(result.targets.containsAll(listOf(MkMakeTargetInternal("all", true), MkMakeTargetInternal("clean", true),
                                                 MkMakeTargetInternal("app", false), MkMakeTargetInternal("main.o", false))), result.targets.toString())
    // By default neither the slash-named target nor the Makefile itself is listed.
    assertFalse(result.targets.any { it.name == "sub/thing" || it.name == "Makefile" })
    // The pattern rule appears among the implicit targets, not the regular ones.
    assertTrue(MkMakeTargetInternal("%.o", false) in result.implicitTargets, result.implicitTargets.toString())
    // CFLAGS is a plain makefile variable and is read with its value.
    assertEquals("-O2", result.variables["CFLAGS"])
    // With CC already in the environment, ?= leaves it alone, so CC is not reported as a makefile
    // variable.
    assertFalse("CC" in result.variables) // set in the environment make ran with
  }

  @Test
  fun `targets with slashes are kept on request and a missing target reports only the exit code`(@TempDir dir: Path) {
    // The defaults are copied with slash-named targets turned on and a make target that the
    // Makefile does not define.
    val flags = MkTargetExtractionFlags.DEFAULT_FLAGS.copy(includeTargetsWithSlashes = true, makeTarget = "nothing-here")
    val result = MkDefaultMakefileTargetProvider(MakeRunner(cc = null))
      .readTargets(MkMakeInput.MakefileDirectory(project(dir)), flags, MkTargetExtractionErrorHandler.DEFAULT)
    // sub/thing is now kept.
    assertTrue(result.targets.any { it.name == "sub/thing" }, result.targets.toString())
    // The missing target makes make exit with 2. errors then hold only the exit-code message, none
    // of make's stderr text.
    assertEquals(listOf("make exited with code 2"), result.errors)
  }
}
