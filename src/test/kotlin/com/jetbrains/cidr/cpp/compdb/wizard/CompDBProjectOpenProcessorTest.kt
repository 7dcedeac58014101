package com.jetbrains.cidr.cpp.compdb.wizard

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.cidr.cpp.compdb.model.CompDBJsonSchemaProviderFactory
import com.jetbrains.cidr.cpp.compdb.ui.CompDBConsoleFilterProvider
import com.jetbrains.cidr.cpp.compdb.ui.GsonErrorFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CompDBProjectOpenProcessorTest {
  @Test
  fun opensDirectoryOfDatabaseAndLinksIt(@TempDir dir: Path) {
    startApplication(emptyList())
    val processor = CompDBProjectOpenProcessor()
    val dirFile = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    assertFalse(processor.canOpenProject(dirFile))
    val plain = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    assertTrue(CompDBConsoleFilterProvider().getDefaultFilters(plain).isEmpty())

    dir.resolve("compile_commands.json").toFile().writeText("[]")
    val database = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("compile_commands.json"))!!
    assertTrue(processor.canOpenProject(dirFile))
    assertTrue(processor.canOpenProject(database))

    val project = processor.doOpenProject(database, null, false)!!
    assertTrue(CompDBConsoleFilterProvider().getDefaultFilters(project).single() is GsonErrorFilter)
    val schema = CompDBJsonSchemaProviderFactory().getProviders(project).single()
    assertTrue(schema.isAvailable(database) && !schema.isAvailable(dirFile))
    assertTrue(schema.schemaFile!!.path.endsWith("/schemas/compile_commands.json"))
    assertEquals(dir.toString(), project.basePath)
    assertEquals(listOf(dir.toString()), CompDBUtil.linkedProjectSettings(project).map { it.externalProjectPath })
    assertEquals(database, CompDBUtil.findDatabaseFile(project))
    assertEquals(setOf(dir.toString()), ExternalProjectsManager.getInstance(project).externalProjectsWatcher.dirtyPaths)
  }
}
