/*
 * Opens a project, writes a minimal meson.build into it and links it through
 * MesonUnlinkedProjectAware. meson.build counts as a build file and main.c does not. The directory
 * is unlinked before linkAndLoadProject and linked after it. The subscribed listener hears the
 * directory path once, and the Meson workspace then points at that directory.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.meson.MesonWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class MesonUnlinkedProjectAwareTest {
  @Test
  fun linkingAMesonDirectoryInitializesTheWorkspaceOnIt(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    dir.resolve("meson.build").writeText("project('tiny', 'c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    val buildFile = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("meson.build"))!!
    val source = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("main.c"))!!
    val aware = MesonUnlinkedProjectAware()
    val linked = mutableListOf<String>()
    // The listener records each linked path, so the list later shows how many link events arrived.
    aware.subscribe(project, object : ExternalSystemProjectLinkListener {
      override fun onProjectLinked(externalProjectPath: String) {
        linked += externalProjectPath
      }
    }, Disposer.newDisposable())

    assertTrue(aware.isBuildFile(project, buildFile))
    assertFalse(aware.isBuildFile(project, source))
    // Before linking, the directory is not reported as linked.
    assertFalse(aware.isLinkedProject(project, dir.toString()))

    aware.linkAndLoadProject(project, dir.toString())

    assertTrue(aware.isLinkedProject(project, dir.toString()))
    // Exactly one link event arrived, for the directory path as a string.
    assertEquals(listOf(dir.toString()), linked)
    // The workspace path compares equal to the temporary directory itself.
    assertEquals(dir, MesonWorkspace.getInstance(project).projectPath)
  }
}
