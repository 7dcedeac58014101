/*
 * Drives the options tab of an app run configuration editor inside a started application and an
 * opened project. The make-active check box starts cleared, is ticked and applied, and the flag
 * survives a write to an XML element and a read into a fresh configuration. The tab and the check
 * box are found by their bundle texts, so the test follows the bundle's wording.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.idea.startApplication
import com.intellij.openapi.options.SettingsEditorGroup
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeAppRunConfiguration
import com.jetbrains.cidr.execution.AppCodeAppRunConfigurationType
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Path
import javax.swing.JCheckBox

class AppCodeMakeActiveOptionTest {
  /**
   * Collects check boxes from the whole component tree, recursing into nested containers, because
   * the check box may sit inside inner panels.
   */
  private fun checkBoxes(container: Container): List<JCheckBox> =
    container.components.flatMap { if (it is JCheckBox) listOf(it) else if (it is Container) checkBoxes(it) else emptyList() }

  @Test
  fun `the options tab of an app run configuration sets and keeps the bring-to-front flag`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val factory = AppCodeAppRunConfigurationType.getInstance().configurationFactories[0]
    val run = factory.createTemplateConfiguration(project) as AppCodeAppRunConfiguration

    @Suppress("UNCHECKED_CAST")
    val group = run.configurationEditor as SettingsEditorGroup<AppCodeAppRunConfiguration>
    val options = group.editors.single { it.first == AppCodeBundle.message("run.configuration.options.tab.title") }.second
    val makeActive = checkBoxes(options.component).single { it.text == AppCodeBundle.message("run.configuration.options.makeActive") }
    // Loading the configuration into the editor first sets the check box from the template's
    // value, which must be cleared.
    options.resetFrom(run)
    assertFalse(makeActive.isSelected)
    makeActive.isSelected = true
    options.applyTo(run)

    val element = Element("configuration")
    run.writeExternal(element)
    val read = factory.createTemplateConfiguration(project) as AppCodeAppRunConfiguration
    read.readExternal(element)
    assertTrue(read.makeActive)
  }
}
