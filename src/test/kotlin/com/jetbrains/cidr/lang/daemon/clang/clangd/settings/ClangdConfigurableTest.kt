/*
 * Tests the clangd settings page. Reset copies the project's clangd settings into the page,
 * isModified compares the page with the settings, and apply writes the page's values back.
 * Disposing and recreating the component must leave the listener count unchanged.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JTextPane

class ClangdConfigurableTest {
  @Test
  fun resetShowsTheSettingsAndApplyWritesThePageBack(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = ClangdSettings.getInstance(project)
    val page = ClangdConfigurable(project)
    // The component is built before reset, because reset fills it from the settings.
    page.createComponent()
    page.reset()
    assertFalse(page.isModified)

    settings.completionType = ClangdSettings.CompletionType.BuiltinWithClangd
    settings.clangFlags = "-Wall,-Wno-foo"
    // Changing only the settings is enough to make the page differ from them.
    assertTrue(page.isModified)
    page.reset()
    assertFalse(page.isModified)

    // the page still shows the values above; apply turns the settings back to them
    settings.completionType = ClangdSettings.CompletionType.Clangd
    settings.clangFlags = "-Wextra"
    page.apply()
    assertEquals(ClangdSettings.CompletionType.BuiltinWithClangd, settings.completionType)
    assertEquals("-Wall,-Wno-foo", settings.clangFlags)
    assertFalse(page.isModified)
  }

  @Test
  fun reopeningThePageAddsNoSecondLinkOrCheckBoxListener(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val page = ClangdConfigurable(project)
    // Counts hyperlink listeners on text panes and change listeners on buttons, through the whole
    // component tree.
    fun listeners(c: Container): Int = c.components.sumOf {
      (if (it is JTextPane) it.hyperlinkListeners.size else 0) + (if (it is AbstractButton) it.changeListeners.size else 0) +
      (if (it is Container) listeners(it) else 0)
    }
    val root = page.createComponent()!!
    val first = listeners(root)
    page.disposeUIResources()
    page.createComponent()
    // The count is taken again on the first root, so a second createComponent must not add
    // listeners to it.
    assertEquals(first, listeners(root))
  }
}
