/*
 * Checks that MakefileConfigurable shows the linked project's settings in its text fields and
 * writes edits back on apply. fields() collects every JBTextField in the created component tree.
 * The test tells the fields apart by type and order: the expandable ones are build options and
 * switches, the plain ones build target and clean target. It also checks that a stored toolchain
 * name survives apply.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import com.jetbrains.cidr.cpp.makefile.settings.MakefileLocalSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path

class MakefileConfigurableTest {
  /**
   * Depth first, with each component before its children, so the order follows the component tree.
   */
  private fun fields(c: Component): List<JBTextField> =
    (if (c is JBTextField) listOf(c) else emptyList()) + ((c as? Container)?.components?.flatMap { fields(it) } ?: emptyList())

  @Test
  fun editedTargetsAndOptionsReachTheLinkedProjectSettings(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = MakefileSettings.getInstance(project)
    settings.linkProject(MakefileProjectSettings.default().apply { externalProjectPath = dir.toString(); buildTarget = "all" })
    // A toolchain name with no configured toolchain behind it.
    MakefileLocalSettings.getInstance(project).toolchainName = "gone"

    val configurable = MakefileConfigurable(project)
    val all = fields(configurable.createComponent())
    // Destructuring takes the first two expandable fields in tree order, and the test relies on
    // build options coming before switches.
    val (buildOptions, switches) = all.filterIsInstance<ExpandableTextField>()
    // Likewise the first two plain fields, build target then clean target.
    val (buildTarget, cleanTarget) = all.filter { it !is ExpandableTextField }
    assertEquals("all", buildTarget.text)
    // Worked case: the padded text is stored trimmed as app lib, keeping the inner space.
    buildTarget.text = "  app lib "
    cleanTarget.text = "clean"
    buildOptions.text = "-k"
    switches.text = "--dry-run"
    // The edits must mark the configurable as modified before apply.
    assertTrue(configurable.isModified)
    configurable.apply()

    val stored = settings.linkedProjectsSettings.single()
    assertEquals("app lib", stored.buildTarget)
    assertEquals("clean", stored.cleanTarget)
    assertEquals("--dry-run", stored.switches)
    // apply leaves the linked project's path unchanged.
    assertEquals(dir.toString(), stored.externalProjectPath)
    // Build options are checked through the facade's effective value rather than the stored
    // settings.
    assertEquals("-k", MakefileSettingsFacade(project).effectiveBuildOptions)
    // The stored toolchain, though no longer configured, is shown and kept.
    assertEquals("gone", MakefileLocalSettings.getInstance(project).toolchainName)
  }
}
