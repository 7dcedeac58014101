/*
 * Checks OCWorkspaceImpl's committed configurations. Compiler settings for a source fall back from
 * the source level to the language level and then to the configuration's default level. Committed
 * state is read back by a fresh workspace for the same project in initComponent. An empty commit
 * from the same client removes that client's configuration. Each commit goes through a modifiable
 * model, with preCommit called before commit.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCWorkspaceImplTest {
  /**
   * Loads plugin descriptors, starts the application and opens a project in dir.
   */
  private fun openProject(dir: Path): Project {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    return (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
  }

  /** Commits one configuration with settings on the default, language and source levels; returns the source URL. */
  private fun commitConfiguration(workspace: OCWorkspaceImpl, dir: Path): String {
    val source = Files.writeString(dir.resolve("main.c"), "int main() { return 0; }")
    val url = VfsUtilCore.pathToUrl(source.toString())
    val model = workspace.getModifiableModel("test", true)
    // The arm64 variant shows up in the display name as "Debug | arm64".
    val configuration = model.addConfiguration("debug", "Debug", OCVariant("arm64"))
    configuration.defaultCompilerSettings.setPreprocessorDefines(listOf("#define DEFAULT 1"))
    configuration.getLanguageCompilerSettings(CLanguageKind.C).apply {
      setCompilerSwitches(CidrCompilerSwitches(listOf("-O2")))
      setHeadersSearchPaths(listOf(HeadersSearchPath(dir.toString(), HeadersSearchPath.Kind.USER)))
    }
    // addSource returns the per-source settings, so this define lives only at the source level of
    // main.c.
    configuration.addSource(url, CLanguageKind.C).setPreprocessorDefines(listOf("#define SOURCE 1"))
    model.preCommit()
    assertTrue(model.commit())
    return url
  }

  @Test
  fun `settings fall back from the source to the language and default levels`(@TempDir dir: Path) {
    val workspace = OCWorkspaceImpl(openProject(dir), false)
    val url = commitConfiguration(workspace, dir)

    val configuration = workspace.getConfigurationById("debug")!!
    assertEquals("Debug | arm64", configuration.displayName)
    assertEquals(listOf(configuration), workspace.getConfigurationsForFile(url))
    assertEquals(setOf(CLanguageKind.C), configuration.enabledLanguageKinds)

    val sourceSettings = configuration.getCompilerSettings(CLanguageKind.C, url)
    // The source-level defines replace the default-level ones rather than merging with them:
    // DEFAULT is absent.
    assertEquals(listOf("#define SOURCE 1"), sourceSettings.preprocessorDefines)
    // Switches and header paths are not set on the source, so they come from the C language level.
    assertEquals(listOf("-O2"), sourceSettings.compilerSwitches!!.list)
    assertEquals(1, sourceSettings.headersSearchPaths.size)

    // Another language of the configuration gets only the default level.
    val cppSettings = configuration.getCompilerSettings(CLanguageKind.CPP, null as String?)
    // CPP has no language-level settings, so it gets the default-level define, and its switches
    // are null rather than an empty list.
    assertEquals(listOf("#define DEFAULT 1"), cppSettings.preprocessorDefines)
    assertEquals(null, cppSettings.compilerSwitches)
  }

  @Test
  fun `committed state is stored in the workspace model and loaded back`(@TempDir dir: Path) {
    val project = openProject(dir)
    val url = commitConfiguration(OCWorkspaceImpl(project, false), dir)

    // The configuration is expected only after initComponent has read the stored state.
    val reloaded = OCWorkspaceImpl(project)
    // initComponent is a suspend function, so runBlocking drives it.
    runBlocking { reloaded.initComponent() }
    assertTrue(reloaded.initialized)
    val configuration = reloaded.getConfigurationById("debug")!!
    assertEquals(listOf(url), configuration.sourceUrls.toList())
    assertEquals(OCVariant("arm64"), configuration.variant)
    assertEquals(listOf("#define SOURCE 1"), configuration.getCompilerSettings(CLanguageKind.C, url).preprocessorDefines)
    assertEquals(listOf("-O2"), configuration.getCompilerSettings(CLanguageKind.C, url).compilerSwitches!!.list)

    // An empty commit removes the client's stored state.
    val model = reloaded.getModifiableModel("test", true)
    model.preCommit()
    model.commit()
    val empty = OCWorkspaceImpl(project)
    runBlocking { empty.initComponent() }
    // Only the absence of "debug" is asserted, not that the configuration list is empty.
    assertFalse(empty.configurations.any { it.uniqueId == "debug" })
  }
}
