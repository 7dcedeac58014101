package com.jetbrains.cidr.cpp.compdb.execution.tasks

import com.intellij.idea.startApplication
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.intellij.task.impl.ModuleFilesBuildTaskImpl
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.cpp.compdb.wizard.CompDBProjectOpenProcessor
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class CompDBCompileTaskRunnerTest {
  @Test
  fun compileCurrentFileRunsTheDatabaseCompilerSyntaxOnlyOnTheFile(@TempDir dir: Path) {
    val (project, source, calls) = openCompDBProjectWithFakeGcc(dir)

    val module = object : Module {
      override fun getName() = "compdb"
      override fun getProject(): Project = project
    }
    val task = ModuleFilesBuildTaskImpl(module, false, LocalFileSystem.getInstance().findFileByNioFile(source)!!)
    val result = ProjectTaskManager.getInstance(project).run(ProjectTaskContext(), task).blockingGet(60, TimeUnit.SECONDS)!!

    assertFalse(result.isAborted || result.hasErrors(), "aborted=${result.isAborted} errors=${result.hasErrors()}")
    // The database's switches, then the syntax-only switch of gcc, then the file itself.
    assertEquals("-DFOO=1 -c -o main.o -fsyntax-only $source", Files.readAllLines(calls).last())
  }
}

/** A compilation-database project opened on [dir], whose one entry compiles main.c with a fake gcc that appends its arguments to [calls]. */
internal data class CompDBProjectWithFakeGcc(val project: Project, val source: Path, val calls: Path)

internal fun openCompDBProjectWithFakeGcc(dir: Path): CompDBProjectWithFakeGcc {
  startApplication(emptyList())
  // A fake gcc that records the arguments of each call.
  val gcc = Files.createDirectory(dir.resolve("bin")).resolve("gcc")
  val calls = dir.resolve("calls.txt")
  Files.writeString(gcc, "#!/bin/sh\nprintf '%s\\n' \"$*\" >> '$calls'\n")
  gcc.toFile().setExecutable(true)
  val source = Files.writeString(dir.resolve("main.c"), "int main(void) { return FOO; }\n")
  Files.writeString(dir.resolve("compile_commands.json"),
                    """[{"directory": "$dir", "arguments": ["$gcc", "-DFOO=1", "-c", "main.c", "-o", "main.o"], "file": "main.c"}]""")
  val project = CompDBProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
  val deadline = System.currentTimeMillis() + 60_000
  while (OCWorkspace.getInstance(project).getConfigurations(ID.id).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
  // the load asked the compiler for its macros and search paths; only the calls after it count
  Files.deleteIfExists(calls)
  return CompDBProjectWithFakeGcc(project, source, calls)
}
