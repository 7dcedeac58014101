/*
 * Checks which module-files build tasks the compilation-database project task runner accepts. The
 * test finds the runner among the registered ProjectTaskRunner extensions and asks it about two
 * projects. One is a plain project opened without a database; the other is opened from a
 * compile_commands.json. Small files are written with the file helper, and tasks are built on a
 * stub module.
 */
package com.jetbrains.cidr.cpp.compdb.execution.tasks

import com.intellij.idea.startApplication
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.impl.ModuleFilesBuildTaskImpl
import com.jetbrains.cidr.cpp.compdb.wizard.CompDBProjectOpenProcessor
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CompDBProjectTaskRunnerTest {
  /**
   * A module stub that only provides a name and the project, which is all the build tasks here are
   * given.
   */
  private fun module(project: Project) = object : Module {
    override fun getName() = "compdb"
    override fun getProject(): Project = project
  }

  @Test
  fun takesOnlySourceAndHeaderFilesOfAnInitializedDatabaseProject(@TempDir dir: Path) {
    startApplication(emptyList())
    // single() fails unless exactly one registered runner is a CompDBProjectTaskRunner.
    val runner = ProjectTaskRunner.EP_NAME.extensionList.filterIsInstance<CompDBProjectTaskRunner>().single()
    val plainDir = Files.createDirectory(dir.resolve("plain"))
    val plain = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(plainDir)
    val plainSource = file(plainDir, "main.c")
    // The plain project was opened directly, not through the database open processor, so even a C
    // source is refused.
    assertFalse(runner.canRun(plain, ModuleFilesBuildTaskImpl(module(plain), false, plainSource)), "no database workspace")

    val dbDir = Files.createDirectory(dir.resolve("db"))
    val source = file(dbDir, "main.c")
    Files.writeString(dbDir.resolve("compile_commands.json"), """[{"directory": "$dbDir", "arguments": ["gcc", "-c", "main.c"], "file": "main.c"}]""")
    val project = CompDBProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dbDir)!!, null, false)!!
    val module = module(project)
    val task = ModuleFilesBuildTaskImpl(module, false, source)
    assertTrue(runner.canRun(project, task))
    // Accepted tasks are handed to the compile task runner.
    assertTrue(runner.runnerForTask(task, project) is CompDBCompileTaskRunner)
    assertTrue(runner.canRun(project, ModuleFilesBuildTaskImpl(module, false, file(dbDir, "main.h"))))
    // One file that is neither source nor header makes the runner refuse the whole task.
    assertFalse(runner.canRun(project, ModuleFilesBuildTaskImpl(module, false, source, file(dbDir, "notes.txt"))), "one file is no source")
    assertFalse(runner.canRun(project, ModuleFilesBuildTaskImpl(module, false, source.parent)), "a directory")
  }

  /**
   * Writes "int x;\n" and refreshes, so the newly written file is found at once.
   */
  private fun file(dir: Path, name: String): VirtualFile =
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve(name), "int x;\n"))!!
}
