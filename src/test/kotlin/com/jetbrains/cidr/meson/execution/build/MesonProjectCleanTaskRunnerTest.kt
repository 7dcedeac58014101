/*
 * Prepares a built Meson project with meson setup and ninja. It then runs
 * MesonProjectCleanTaskRunner for a build-all configuration. On the configured build directory the
 * app binary is removed and the task succeeds. On a plain directory the task fails.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class MesonProjectCleanTaskRunnerTest {
  @Test
  fun cleansConfiguredBuildDirectoryAndFailsOnOtherDirectory(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("meson.build").toFile().writeText("project('p', 'c')\nexecutable('app', 'main.c')\n")
    dir.resolve("main.c").toFile().writeText("int main(void) { return 0; }\n")
    assertEquals(0, ProcessBuilder("meson", "setup", "build").directory(dir.toFile()).inheritIO().start().waitFor())
    // ninja builds app first, so the later absence of build/app shows that the clean removed it.
    assertEquals(0, ProcessBuilder("ninja", "-C", "build").directory(dir.toFile()).inheritIO().start().waitFor())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)

    assertEquals(TaskRunnerResults.SUCCESS, clean(project, dir.resolve("build")))
    assertFalse(Files.exists(dir.resolve("build/app")))
    // Not a Meson build directory: meson exits with an error, and the task fails.
    assertEquals(TaskRunnerResults.FAILURE, clean(project, Files.createDirectories(dir.resolve("plain"))))
  }

  /**
   * Runs a clean for a Debug build-all configuration that points at buildDir and uses the meson
   * executable, waiting at most 60 000 ms.
   */
  private fun clean(project: Project, buildDir: Path): ProjectTaskRunner.Result? {
    val configuration = MesonBuildAllConfiguration("Debug", null, buildDir, "meson")
    return MesonProjectCleanTaskRunner(configuration)
      .executeTask(project, ProjectModelBuildTaskImpl(configuration, false), "session", ProjectTaskContext())
      .blockingGet(60_000)
  }
}
