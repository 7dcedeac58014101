/*
 * Checks the index options panel against ClangdSettings. The "Use the dynamic index" box shows the
 * inverse of indexerStaticOnly. The "Use modules" box follows a settings-change message on the
 * project bus. Apply writes both boxes back to the settings.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JCheckBox

class IndexOptionsPanelTest {
  /**
   * Depth-first collection of every AbstractButton under the container, searching nested
   * containers too, including a button's own children.
   */
  private fun Container.buttons(): List<AbstractButton> =
    components.flatMap { c -> (if (c is AbstractButton) listOf(c) else emptyList()) + ((c as? Container)?.buttons() ?: emptyList()) }

  @Test
  fun theDynamicIndexBoxIsTheInverseOfStaticOnlyAndTheModulesBoxFollowsTheSetting(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = ClangdSettings.getInstance(project)
    settings.indexerStaticOnly = true
    settings.indexerUseModules = false

    val buttons = createIndexOptionsPanel(project).buttons()
    val dynamic = buttons.single { it.text == "Use the dynamic index" } as JCheckBox
    val modules = buttons.single { it.text == "Use modules" } as JCheckBox
    // indexerStaticOnly is true, so the dynamic box starts unchecked.
    assertFalse(dynamic.isSelected)

    // doClick(0) toggles the box without the usual press delay.
    dynamic.doClick(0)

    // The change is published as a listener message rather than written to the field, so the box's
    // new state can only come from the panel's subscription.
    project.messageBus.syncPublisher(ClangdSettingsListener.TOPIC).onIndexerUseModulesChanged(true)
    assertTrue(modules.isSelected)
    buttons.single { it.text == "Apply" }.doClick(0)
    // The checked dynamic box is written back as staticOnly false, and the checked modules box as
    // useModules true.
    assertFalse(settings.indexerStaticOnly)
    assertTrue(settings.indexerUseModules)
  }
}
