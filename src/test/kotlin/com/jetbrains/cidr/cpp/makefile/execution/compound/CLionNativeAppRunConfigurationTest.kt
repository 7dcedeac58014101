/*
 * End-to-end checks of the run configurations that are created for build targets when a project is
 * opened. Makefile projects are opened through MakefileProjectOpenProcessor, and the Meson project
 * through openProject. Each test then runs a configuration by name and reads the exit code of the
 * built program. The tests show that configurations exist only for targets that produce a runnable
 * program and that running a target builds it first. They also show that a compile error yields no
 * exit code and that Meson configurations arrive with the reload.
 */
package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.makefile.wizard.MakefileProjectOpenProcessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.writeText

class CLionNativeAppRunConfigurationTest {
  @Test
  fun eachMakeTargetGetsAConfigurationThatRunsWhatTheTargetBuilds(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("main.c").writeText("int main(void) { return 3; }\n")
    // all depends on app, app links the program, main.o builds only an object file, and clean
    // deletes files.
    dir.resolve("Makefile").writeText("all: app\napp: main.c\n\tgcc -o app main.c\nmain.o: main.c\n\tgcc -c main.c\nclean:\n\trm -f app main.o\n")
    val project = MakefileProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
    // No configuration for the clean target or an object file.
    assertEquals(listOf("all", "app"), RunManager.getInstance(project).allSettings.map { it.name }.sorted())

    // The Build action builds the selected configuration's target (all, the first by name); then app runs.
    assertTrue(performAction("Cidr.BuildTarget", project, null))
    // Waits for the build queued by the action to finish before the run starts.
    BackgroundTaskQueue.waitForQueuedTasks()
    // 3 is the value main returns, so the program built from main.c is what ran.
    assertEquals(3, runConfiguration(project, "app", "Run"))
  }

  @Test
  fun aNeverBuiltTargetIsBuiltBeforeItRunsAndACompileErrorStopsTheRun(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("main.c").writeText("int main(void) { return 3; }\n")
    // missing is never declared, so compiling bad.c fails.
    dir.resolve("bad.c").writeText("int main(void) { return missing; }\n")
    dir.resolve("Makefile").writeText("app: main.c\n\tgcc -o app main.c\nbad: bad.c\n\tgcc -o bad bad.c\n")
    val project = MakefileProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!

    // app has not been built yet; the run builds it first and returns the program's exit code 3.
    assertEquals(3, runConfiguration(project, "app", "Run"))
    // null: the compile error stops the run, so no exit code comes back.
    assertNull(runConfiguration(project, "bad", "Run"))
  }

  @Test
  fun aMesonExecutableIsBuiltAndRunsAsTheTargetsOutputFile(@TempDir dir: Path) {
    // Skips the test unless some PATH directory holds an executable named meson.
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    startApplication(emptyList())
    dir.resolve("meson.build").writeText("project('two', 'c')\nexecutable('app', 'app.c')\nexecutable('other', 'other.c')\n")
    dir.resolve("app.c").writeText("int main(void) { return 4; }\n")
    dir.resolve("other.c").writeText("int main(void) { return 0; }\n")
    val project = openProject(dir)
    val runManager = RunManager.getInstance(project)
    // the configurations come with the Meson reload's model
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for up to 60 s until both executables have configurations.
    while (runManager.allSettings.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)

    // 4 is what app.c returns, so the run used app's output file and not the one from other.c.
    assertEquals(4, runConfiguration(project, "app", "Run"))
  }
}
