/*
 * Checks which language kind and standard the lexer from RadSyntaxHighlighterFactory is set up
 * with for a C file, read from the settings of the OCLexer it returns. The first test uses a bare
 * ProjectImpl with no workspace, so no resolve configuration exists for main.c. The second starts
 * an application and opens a project. It then commits a workspace whose only configuration lists
 * main.cpp as C++ and selects that configuration. Finally it asks about util.c, which that
 * configuration does not list.
 */
package com.jetbrains.cidr.radler.fileType

import com.intellij.cidr.cpp.lexer.OCLexer
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RadSyntaxHighlighterFactoryTest {
  @Test
  fun `a C file with no resolve configuration is lexed as C with the latest C standard`(@TempDir dir: Path) {
    // The project is built from the loaded plugin descriptors without starting an application or
    // creating a workspace, so the factory has no resolve configuration to consult.
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(dir.resolve("main.c"), "int main;\n").toString())!!

    // The cast fails with a ClassCastException unless the factory's highlighting lexer is an
    // OCLexer.
    val settings = (RadSyntaxHighlighterFactory().getSyntaxHighlighter(project, file).highlightingLexer as OCLexer).settings
    assertEquals(CLanguageKind.C, settings.languageKind)
    assertEquals(OCLanguageStandard.latestC(), settings.languageLevel)
  }

  @Test
  fun `a C file its resolve configuration does not list is lexed as C`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("test", true)
    val cpp = Files.writeString(dir.resolve("main.cpp"), "int main() {}\n").toFile()
    model.addConfiguration("debug", "Debug").addSource(VfsUtilCore.fileToUrl(cpp), CLanguageKind.CPP)
    model.preCommit()
    model.commit()
    // The configuration is looked up by id only after commit; the !! fails the test if commit did
    // not register it.
    OCResolveContextSettings.getInstance(project).setSelectedConfiguration(OCWorkspaceImpl.getInstanceImpl(project).getConfigurationById("debug")!!)
    val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(dir.resolve("util.c"), "int x;\n").toString())!!

    val settings = (RadSyntaxHighlighterFactory().getSyntaxHighlighter(project, file).highlightingLexer as OCLexer).settings
    assertEquals(CLanguageKind.C, settings.languageKind)
  }
}
