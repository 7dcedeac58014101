/*
 * Checks MkCompileTaskRunner, which compiles a single source file with the switches make used for
 * it. The project is opened from a Makefile and refreshed through the external-system API. The
 * test then polls OCWorkspace until Makefile configurations appear. For a given file the runner
 * derives a compile configuration, turns it into a command line that only checks syntax, and runs
 * it for a module file build task. A file that no make rule compiles yields no configuration and a
 * failed task.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.ProjectTaskContext
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ModuleFilesBuildTaskImpl
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.wizard.MakefileProjectOpenProcessor
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MkCompileTaskRunnerTest {
  @Test
  fun compilesOneFileWithTheSwitchesMakeUsedAndLeavesNoOutput(@TempDir dir: Path) {
    startApplication(emptyList())
    // MODE is defined only by the -D switch in the Makefile, so the file compiles only when that
    // switch is passed.
    dir.resolve("main.c").toFile().writeText("int main() { return MODE; }\n")
    dir.resolve("Makefile").toFile().writeText("app: main.c\n\tgcc -DMODE=0 -o app main.c\n")
    val dirFile = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    val project = MakefileProjectOpenProcessor().doOpenProject(dirFile, null, false)!!
    // The refresh uses a resolver policy constructed with true; the configurations arrive
    // asynchronously, hence the wait loop below.
    ExternalSystemUtil.refreshProject(dir.toString(), ImportSpecBuilder(project, MakefileUtil.ID)
      .projectResolverPolicy(MkProjectResolverPolicy(true)).build())
    // Polls every 100 ms for up to 60 s; on timeout the loop just ends and the assertions below
    // fail instead.
    val deadline = System.currentTimeMillis() + 60_000
    while (OCWorkspace.getInstance(project).getConfigurations(MakefileUtil.ID.id).isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100)
    }

    val runner = MkCompileTaskRunner()
    val main = dirFile.findChild("main.c")!!
    val commandLine = runner.commandLine(runner.compileConfiguration(project, main)!!)
    assertTrue(commandLine.exePath.endsWith("gcc"), commandLine.exePath)
    assertEquals(dir.toFile(), commandLine.workDirectory)
    val parameters = commandLine.parametersList.list
    // -fsyntax-only makes gcc check the file without writing output, which is why no app file
    // exists after the run below.
    assertTrue("-DMODE=0" in parameters && "-fsyntax-only" in parameters, parameters.toString())
    // The source file's path is the last parameter on the command line.
    assertEquals(main.path, parameters.last())

    // A module named app belonging to this project, used only to build the task.
    val module = object : Module {
      override fun getName() = "app"
      override fun getProject(): Project = project
    }
    val task = ModuleFilesBuildTaskImpl(module, false, main)
    assertTrue(runner.canRun(project, task))
    assertEquals(TaskRunnerResults.SUCCESS, runner.run(project, ProjectTaskContext(), task).blockingGet(60_000))
    assertFalse(dir.resolve("app").toFile().exists())
    // A file that make never compiles has no rules: no compiler runs and the build fails.
    val other = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("other.c").also { it.toFile().writeText("int x;\n") })!!
    assertNull(runner.compileConfiguration(project, other))
    assertEquals(TaskRunnerResults.FAILURE, runner.run(project, ProjectTaskContext(), ModuleFilesBuildTaskImpl(module, false, other)).blockingGet(60_000))
  }
}
