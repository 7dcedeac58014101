/*
 * Checks ClosestConfigurationBasedChooser. When the resolve configuration picked through the run
 * configuration listener is outside the given slice, it returns the slice member with the same
 * configuration name, here "Debug". It returns null when nothing has been picked, when the pick is
 * in the slice itself, or when no member shares the name. Configurations come from a committed
 * workspace model, and the chooser is taken from the registered choosers.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClosestConfigurationBasedChooserTest {
  @Test
  fun `outside the given configurations the run configuration's choice is matched by name`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projects = ProjectManager.getInstance() as ProjectManagerImpl
    val project = projects.openProject(dir)
    val workspace = OCWorkspaceImpl.getInstanceImpl(project)
    val model = workspace.getModifiableModel("test", true)
    model.addConfiguration("app-debug", "Debug")
    model.addConfiguration("lib-release", "Release")
    model.addConfiguration("lib-debug", "Debug")
    model.preCommit()
    model.commit()
    // Ids are looked up only after commit; !! fails the test at once if the commit did not create
    // one.
    val (appDebug, libRelease, libDebug) = listOf("app-debug", "lib-release", "lib-debug").map { workspace.getConfigurationById(it)!! }
    val chooser = OCResolveConfigurationChooser.EP_NAME.extensionList.single { it is ClosestConfigurationBasedChooser }

    try {
      // Nothing has been picked yet, so there is nothing to match by name.
      assertNull(chooser.selectPreselectedResolveConfiguration(project, OCResolveConfigurationSlice.of(listOf(libRelease, libDebug)), null))
      project.service<OCWorkspaceRunConfigurationListener>().selectedResolveConfigurationChanged(appDebug)
      // appDebug is outside the slice; libDebug shares its "Debug" name and is chosen over
      // libRelease.
      assertEquals(libDebug, chooser.selectPreselectedResolveConfiguration(project, OCResolveConfigurationSlice.of(listOf(libRelease, libDebug)), null))
      // appDebug itself is in this slice, and the chooser returns null rather than it.
      assertNull(chooser.selectPreselectedResolveConfiguration(project, OCResolveConfigurationSlice.of(listOf(appDebug, libRelease)), null))
      // The only member is named "Release", so no name matches.
      assertNull(chooser.selectPreselectedResolveConfiguration(project, OCResolveConfigurationSlice.of(listOf(libRelease)), null))
    }
    finally {
      // Closing in finally keeps the opened project from outliving a failed assertion.
      projects.closeProject(project)
    }
  }
}
