/*
 * Checks that compiler settings of a committed workspace configuration reach the backend's
 * cppProjectModel through RadSyncProject. The test builds a debug configuration with GCC, a list
 * of preprocessor defines, C++17 and 8-byte pointers, adds main.cpp, then commits and selects the
 * configuration. It then fires the workspace-initialization listener and flushes the sync queue.
 * After that it reads the source's settings, the fallback settings and the loaded flag from the
 * model.
 */
package com.jetbrains.cidr.radler.projectmodel

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.rider.model.LanguageKind
import com.jetbrains.rider.model.LanguageStandard
import com.jetbrains.rider.model.SizeTUnderlyingType
import com.jetbrains.rider.model.TargetArchitecture
import com.jetbrains.rider.model.cppProjectModel
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class RadSyncProjectTest {
  @Test
  fun `a source's compiler settings reach the backend's project model`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = Files.writeString(dir.resolve("main.cpp"), "int main() {}\n").toFile()
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("test", true)
    val configuration = model.addConfiguration("debug", "Debug")
    configuration.getLanguageCompilerSettings(CLanguageKind.CPP).apply {
      setCompiler(GCCCompilerKind, File("/usr/bin/g++"), dir.toFile())
      // The defines trace macro handling. A is defined twice and only A=2 is expected. B is
      // defined, then undefined, and is absent. __CIDR_clang_x is also absent. F and P keep their
      // bodies after an equals sign, and __SIZE_TYPE__ further sets sizeTUnderlyingType to
      // UNSIGNED_LONG.
      setPreprocessorDefines(listOf("#define A 1", "#define A 2", "#define F(x, y) x+y", "#define B", "#undef B",
                                    "#define __SIZE_TYPE__ long unsigned int", "#define __CIDR_clang_x 1", "#define P (1)"))
      // C++17 is expected back as LanguageStandard.Cpp17, and the 8-byte pointer size as
      // TargetArchitecture.AMD64.
      setCompilerFeatures(mapOf(OCCompilerFeatures.LANGUAGE_STANDARD to OCLanguageStandard.CPP17,
                                OCCompilerFeatures.TypeSize.POINTER to 8.toShort()))
    }
    configuration.addSource(VfsUtilCore.fileToUrl(source), CLanguageKind.CPP)
    model.preCommit()
    model.commit()
    OCResolveContextSettings.getInstance(project).setSelectedConfiguration(OCWorkspaceImpl.getInstanceImpl(project).getConfigurationById("debug")!!)

    RadSyncProject.Listener(project).workspaceInitializationFinished(true)
    // Flushing makes the queued sync finish before the model is read, since the assertions below
    // do not wait.
    RadSyncProject.getInstance(project).flushQueue()

    val cppProject = project.solution.cppProjectModel
    // sourceFiles is keyed by paths with forward slashes, so backslashes are replaced before the
    // lookup.
    val settings = cppProject.sourceFiles.getValue(source.path.replace('\\', '/'))
    assertEquals(LanguageKind.Cpp, settings.languageKind)
    assertEquals(LanguageStandard.Cpp17, settings.languageStandard)
    assertEquals(TargetArchitecture.AMD64, settings.targetArchitecture)
    assertEquals(setOf("A=2", "F(x, y)=x+y", "__SIZE_TYPE__=long unsigned int", "P=(1)"), settings.predefinedMacros.toSet())
    assertEquals(SizeTUnderlyingType.UNSIGNED_LONG, settings.languageDialect.sizeTUnderlyingType)
    assertEquals(settings, cppProject.fallback.value, "the fallback is the preselected configuration's C++ settings")
    assertTrue(RadSyncProject.getInstance(project).isProjectLoaded)
  }
}
