/*
 * Opens a project in a temporary directory and drives CidrCustomCompilerConfigurable against the
 * project's CidrCustomCompilerService. After reset the page matches the stored settings. A change
 * made through the service marks the page modified again, and apply writes the page's own values
 * back over that change.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CidrCustomCompilerConfigurableTest {
  @Test
  fun `the page shows the stored settings, sees them changed elsewhere and writes its own back`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projects = ProjectManager.getInstance() as ProjectManagerImpl
    val project = projects.openProject(dir)
    val service = project.service<CidrCustomCompilerService>()
    service.setParameters(false, "/opt/compilers.yaml")
    val page = CidrCustomCompilerConfigurable(project)
    // Before reset the page's fields differ from the stored parameters, so it reports modified.
    assertTrue(page.isModified)

    page.reset()
    assertFalse(page.isModified)
    // Only the letter case of the path differs, yet the page counts as modified, so the comparison
    // is case-sensitive.
    service.setParameters(false, "/opt/Compilers.yaml")
    assertTrue(page.isModified)

    page.apply()
    assertFalse(page.isModified)
    // apply wrote back the lower-case path that reset loaded, undoing the change made through the
    // service.
    assertEquals("/opt/compilers.yaml", service.getCustomDefinitionPath())
    projects.closeProject(project)
  }
}
