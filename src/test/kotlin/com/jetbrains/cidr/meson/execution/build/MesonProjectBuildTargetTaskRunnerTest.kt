/*
 * Sets up a real Meson build directory with two executables. It then runs the project task runner
 * for one named target and expects only that binary to be built, and the build console text to
 * begin with the task's title. An unknown target name must make the task fail. meson setup runs in
 * the temporary directory before the project is opened, so the build directory already exists.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration.Type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class MesonProjectBuildTargetTaskRunnerTest {
  @Test
  fun buildsOnlyTheNamedTargetAndFailsOnUnknownTarget(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("meson.build").toFile().writeText("project('p', 'c')\nexecutable('app', 'main.c')\nexecutable('other', 'main.c')\n")
    dir.resolve("main.c").toFile().writeText("int main(void) { return 0; }\n")
    // meson setup must exit with 0; the build directory it creates is the one the runner builds
    // in.
    assertEquals(0, ProcessBuilder("meson", "setup", "build").directory(dir.toFile()).inheritIO().start().waitFor())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)

    assertEquals(TaskRunnerResults.SUCCESS, build(project, dir.resolve("build"), "app"))
    assertTrue(Files.exists(dir.resolve("build/app")))
    // other comes from the same meson.build but was not named, so it stays unbuilt.
    assertFalse(Files.exists(dir.resolve("build/other")))
    // the build console starts with the task's title, as text
    val console = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW)!!.contentManager.contents[0].component
    assertTrue((console as ConsoleViewImpl).text.startsWith("Build app | Debug\n"), console.text)
    // The same build directory with a target name that meson.build never declares gives FAILURE.
    assertEquals(TaskRunnerResults.FAILURE, build(project, dir.resolve("build"), "missing"))
  }

  /**
   * Creates a target configuration for the Debug profile that names the target and wraps it in a
   * build task. It runs the task through the runner that MesonProjectTaskRunner picks for it,
   * waiting at most 120 000 ms. The runner lookup is asserted non-null.
   */
  private fun build(project: Project, buildDir: Path, target: String): ProjectTaskRunner.Result? {
    val configuration = MesonBuildTargetConfiguration("Debug", null, target, buildDir, "meson", emptyList(), null, Type.Executable, target)
    val task = ProjectModelBuildTaskImpl(configuration, false)
    return MesonProjectTaskRunner().runnerForTask(task, project)!!
      .executeTask(project, task, "session", ProjectTaskContext())
      .blockingGet(120_000)
  }
}
