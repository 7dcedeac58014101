package com.jetbrains.cidr.cpp.compdb.wizard

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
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

    dir.resolve("compile_commands.json").toFile().writeText("[]")
    val database = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("compile_commands.json"))!!
    assertTrue(processor.canOpenProject(dirFile))
    assertTrue(processor.canOpenProject(database))

    val project = processor.doOpenProject(database, null, false)!!
    assertEquals(dir.toString(), project.basePath)
    assertEquals(listOf(dir.toString()), CompDBUtil.linkedProjectSettings(project).map { it.externalProjectPath })
    assertEquals(database, CompDBUtil.findDatabaseFile(project))
    assertEquals(setOf(dir.toString()), ExternalProjectsManager.getInstance(project).externalProjectsWatcher.dirtyPaths)
  }
}
