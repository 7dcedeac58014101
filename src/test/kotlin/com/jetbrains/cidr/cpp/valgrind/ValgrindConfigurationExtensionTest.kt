/*
 * Runs ValgrindConfigurationExtension on a real program. The test compiles a small C program that
 * leaks one allocation and sets the application's ValgrindSettings. It then calls patchCommandLine
 * with a CMake application configuration and a runner id. The extension rejects a missing program
 * or valgrind executable, rewrites the command for the ValgrindRunner id and leaves it unchanged
 * for the other id tried. It records the output directory in the context, where the test finds the
 * XML report after running the patched command.
 */
package com.jetbrains.cidr.cpp.valgrind

import com.intellij.cidr.profiling.valgrind.ValgrindSettings
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class ValgrindConfigurationExtensionTest {
  @Test
  fun valgrindRunnerPutsValgrindBeforeTheProgramAndItReportsIntoTheRunsDirectory(@TempDir dir: Path) {
    // Skipped unless valgrind and gcc are installed at these paths.
    assumeTrue(File("/usr/bin/valgrind").exists() && File("/usr/bin/gcc").exists())
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // main returns whether malloc failed, so the 8 bytes are never freed and the process still
    // exits with 0.
    Files.writeString(dir.resolve("leak.c"), "#include <stdlib.h>\nint main(int argc, char **argv) {\n  return malloc(8) == 0;\n}\n")
    assertEquals(0, ProcessBuilder("gcc", "-g", "-o", "leak", "leak.c").directory(dir.toFile()).start().waitFor())
    val settings = ValgrindSettings.getInstance()
    settings.analysisOptions = "--leak-check=full"
    // No suppression files, so nothing hides the leak from the report.
    settings.suppressionFiles = mutableListOf()
    val configuration = CMakeAppRunConfiguration(project, CMakeAppRunConfigurationType(), "leak")
    val extension = ValgrindConfigurationExtension()
    val context = ConfigurationExtensionContext()
    val program = dir.resolve("leak").toString()
    // context collects what the extension records during a patch, including the output directory
    // read at the end.
    fun patch(commandLine: GeneralCommandLine, runnerId: String) =
      extension.patchCommandLine(configuration, null, CidrToolEnvironment(), commandLine, runnerId, context)

    // the program must exist, and so must valgrind, whose error links to its settings page
    settings.valgrindPath = "/usr/bin/valgrind"
    // With a valid valgrind, a missing program fails first, and the message names its path.
    assertEquals("File not found: $dir/none",
                 assertThrows(ExecutionException::class.java) { patch(GeneralCommandLine("$dir/none"), "ValgrindRunner") }.message)
    // A valgrind path that does not exist fails with a message that begins by naming that path.
    settings.valgrindPath = "$dir/valgrind"
    assertTrue(assertThrows(ExecutionException::class.java) { patch(GeneralCommandLine(program), "ValgrindRunner") }.message!!
                 .startsWith("Valgrind executable '$dir/valgrind' not found."))

    settings.valgrindPath = "/usr/bin/valgrind"
    val commandLine = GeneralCommandLine(program, "arg")
    patch(commandLine, "CPPAppRunner")
    // For the CPPAppRunner id the executable stays the program.
    assertEquals(program, commandLine.exePath, "other runners keep the command as it is")
    patch(commandLine, "ValgrindRunner")
    assertEquals("/usr/bin/valgrind", commandLine.exePath)
    val parameters = commandLine.parametersList.list
    // Analysis options come before the program, and the program and its own argument stay last and
    // in order.
    assertTrue(parameters.indexOf("--leak-check=full") < parameters.indexOf(program))
    assertEquals(listOf(program, "arg"), parameters.takeLast(2))

    // The patched command exits with 0; the leak shows up in the report, not in the exit code.
    assertEquals(0, commandLine.createProcess().waitFor())
    // One run leaves exactly one report file in the recorded output directory.
    val output = context.getUserData(ValgrindConfigurationExtension.OUTPUT_DIRECTORY_KEY)!!.toFile().listFiles()!!.single()
    assertTrue(output.name.startsWith("valgrind_output_"))
    // The unfreed 8 bytes are reported as definitely lost.
    assertTrue(output.readText().contains("<kind>Leak_DefinitelyLost</kind>"))
  }
}
