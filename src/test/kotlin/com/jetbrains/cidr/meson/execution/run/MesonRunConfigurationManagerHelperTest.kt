/*
 * Opens a directory whose meson.build has two executables and one static library, then waits for
 * run configurations to appear. It checks there is one per executable and that all of them are in
 * the Meson compound context. A second updateRunConfigurations with the model's targets must leave
 * the names unchanged. The test is skipped when no executable meson is on PATH.
 */
package com.jetbrains.cidr.meson.execution.run

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager
import com.jetbrains.cidr.meson.project.MesonModelManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.writeText

class MesonRunConfigurationManagerHelperTest {
  @Test
  fun aMesonReloadMakesOneRunConfigurationPerExecutableAndASecondUpdateAddsNone(@TempDir dir: Path) {
    // assumeTrue makes a missing meson skip the test instead of failing it.
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText("project('two', 'c')\nexecutable('tool', 'main.c')\nstatic_library('util', 'main.c')\nexecutable('app', 'main.c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())

    val project = openProject(dir)

    val runManager = RunManager.getInstance(project)
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for up to 60 s until at least two run configurations exist. The
    // assertions still run if the deadline passes.
    while (runManager.allSettings.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)
    fun configurations() = runManager.allSettings.map { it.configuration as CLionNativeAppRunConfiguration }
    // The static library util gets no run configuration.
    assertEquals(listOf("app", "tool"), configurations().map { it.name }.sorted())
    assertEquals(setOf("MesonCompoundConfigurationContext"), configurations().map { it.context?.id }.toSet())

    val targets = MesonModelManager.getInstance(project).state.targets
    CLionRunConfigurationManager.getInstance(project).updateRunConfigurations(MesonRunConfigurationManagerHelper(project, targets))
    // Updating again from the same targets adds no duplicate app or tool.
    assertEquals(listOf("app", "tool"), configurations().map { it.name }.sorted())
  }
}
