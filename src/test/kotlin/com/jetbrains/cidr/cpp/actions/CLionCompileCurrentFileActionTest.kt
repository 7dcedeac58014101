/*
 * Opens a compilation-database project with a fake gcc and gives it a module whose content root is
 * the project directory. It then runs CLionCompileCurrentFileAction on the source file and waits
 * for the fake compiler to record its arguments. The recorded line shows that the action compiled
 * the selected file with the database's flags plus a syntax-only switch.
 */
package com.jetbrains.cidr.cpp.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.jetbrains.cidr.cpp.compdb.execution.tasks.openCompDBProjectWithFakeGcc
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CLionCompileCurrentFileActionTest {
  @Test
  fun compilesTheSelectedSourceWithTheDatabaseCompiler(@TempDir dir: Path) {
    // Returns the open project, the source file path and the path where the fake gcc writes its
    // arguments.
    val (project, source, calls) = openCompDBProjectWithFakeGcc(dir)
    // The project's module holds the directory, as the project model import makes it.
    val model = WorkspaceModel.getInstance(project)
    model.updateProjectModel("add module") {
      it.addEntity(ModuleEntity("app", emptyList(), OCImportedEntitySource) {
        contentRoots = listOf(ContentRootEntity(model.virtualFileUrlManager.getOrCreateFromUrl("file://$dir"), emptyList(), OCImportedEntitySource))
      })
    }
    val file = LocalFileSystem.getInstance().findFileByNioFile(source)!!
    // The action gets only the project and the selected file array from the context.
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(file)).build()

    // The compilation runs in the background, so the calls file appears some time after
    // actionPerformed returns.
    CLionCompileCurrentFileAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, context))

    // Polls every 100 ms for up to 60 s. If the file never appears, readAllLines below fails with
    // a missing-file error rather than a clear assertion.
    val deadline = System.currentTimeMillis() + 60_000
    while (!Files.exists(calls) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    // The registered compilation-database runner ran the fake gcc, syntax only, on the selected file.
    assertEquals(listOf("-DFOO=1 -c -o main.o -fsyntax-only $source"), Files.readAllLines(calls))
  }
}
