package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.zip.ZipFile

class ClangdDumpIndexerCDBTest {
  @Test
  fun theDumpActionZipsTheIndexerCompilationDatabaseWhereTheSaverDialogPoints(@TempDir dir: Path) {
    startApplication(emptyList())
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, "/usr/bin/clangd")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.resolve("project").toFile().apply { mkdirs() }.toPath())
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    val application = ApplicationManager.getApplication() as ComponentManagerImpl
    val target = dir.resolve("cdb.zip").toFile()
    var asked: String? = null
    application.registerServiceInstance(FileChooserFactory::class.java, object : FileChooserFactory() {
      override fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = object : FileSaverDialog() {
        override fun save(filename: String?): VirtualFileWrapper? {
          asked = filename
          return if (target.exists()) null else VirtualFileWrapper(target)
        }
      }
    })
    val action = ActionManager.getInstance().getAction("ClangdDumpIndexerCDB") as ClangdDumpIndexerCDB
    val event = { AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project)) }
    try {
      // no started indexer: nothing is asked or written
      action.actionPerformed(event())
      assertEquals(null, asked)

      AdvancedSettings.setBoolean("clangd.use.indexer", true)
      ClangUtils.forceClangdOn(project)
      assertNotNull(provider.getOrStartIndexer())
      action.actionPerformed(event())
      assertEquals("compile_commands.zip", asked)
      ZipFile(target).use { zip ->
        assertEquals(listOf("compile_commands.json"), zip.entries().toList().map { it.name })
        assertEquals("[]", zip.getInputStream(zip.getEntry("compile_commands.json")).readBytes().toString(Charsets.UTF_8))
      }

      // a cancelled dialog leaves the earlier archive as it was
      target.writeText("earlier")
      action.actionPerformed(event())
      assertEquals("earlier", target.readText())
    }
    finally {
      application.registerServiceInstance(FileChooserFactory::class.java, FileChooserFactory())
      AdvancedSettings.setBoolean("clangd.use.indexer", false)
      System.clearProperty(ClangdLanguageServiceProvider.CLANGD_PATH)
      ClangUtils.forceClangdOff(project)
      provider.stopIndexer()
    }
  }
}
