/*
 * Runs real make builds through MakefileProjectTaskRunner on a project opened from a generated
 * Makefile. Build tasks carry MakefileBuildConfigurations that name make targets, and the runner
 * reports SUCCESS or FAILURE according to how the make run ends. A clean task makes the runner run
 * the clean rule, which removes the built program.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.idea.startApplication
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.wizard.MakefileProjectOpenProcessor
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MakefileProjectTaskRunnerTest {
  @Test
  fun buildRunsMakeOnTheTargetsAndCleanOnTheCleanTarget(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("main.c").toFile().writeText("int main() { return 0; }\n")
    // Three rules: app compiles main.c, clean deletes app, and broken runs false, so it always
    // fails.
    dir.resolve("Makefile").toFile().writeText("app: main.c\n\tgcc -o app main.c\nclean:\n\trm -f app\nbroken:\n\tfalse\n")
    val project = MakefileProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
    val runner = MakefileProjectTaskRunner()
    // Wraps one configuration naming the given make targets; the boolean is passed as true.
    fun build(vararg targets: String) = ProjectModelBuildTask<MakefileBuildConfiguration>(listOf(MakefileBuildConfiguration(targets.toList())), true)

    assertTrue(runner.canRun(build("app")))
    // blockingGet waits up to 60 000 ms for the runner's result.
    assertEquals(TaskRunnerResults.SUCCESS, runner.run(project, ProjectTaskContext(), build("app")).blockingGet(60_000))
    assertTrue(dir.resolve("app").toFile().exists())
    assertEquals(TaskRunnerResults.FAILURE, runner.run(project, ProjectTaskContext(), build("broken")).blockingGet(60_000))

    // The clean task names configuration app, yet the file's removal below shows that the clean
    // rule ran.
    val clean = CidrCleanTaskImpl(MakefileBuildConfiguration(listOf("app")))
    assertTrue(runner.canRun(clean))
    assertEquals(TaskRunnerResults.SUCCESS, runner.run(project, ProjectTaskContext(), clean).blockingGet(60_000))
    assertFalse(dir.resolve("app").toFile().exists())
  }
}
