/*
 * Drives the Valgrind settings page through its Swing components. The tests check that apply
 * copies the path and options fields into ValgrindSettings and that isModified compares the page
 * against the settings. They also check that the suppression list kept by the page reaches the
 * settings only on apply and is refreshed on reset. Each test starts the application and finds
 * widgets by walking the component tree.
 */
package com.intellij.cidr.profiling.valgrind

import com.intellij.idea.startApplication
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.RawCommandLineEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton

class ValgrindConfigurableTest {
  /**
   * Depth-first list of a component and all its descendants, with the component itself first; a
   * non-container gives only itself.
   */
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

  @Test
  fun pageAppliesPathAndOptionsAndComparesACopyOfTheSuppressionFiles() {
    startApplication(emptyList())
    val settings = ValgrindSettings.getInstance()
    settings.valgrindPath = "/usr/bin/valgrind"
    settings.analysisOptions = ""
    settings.suppressionFiles = mutableListOf("a.supp")
    val page = ValgrindConfigurable()
    val component = page.createComponent()
    // reset loads the settings into the new component, so the page starts unmodified.
    page.reset()
    assertFalse(page.isModified)

    // single() requires the page to have exactly one path field and exactly one options editor.
    all(component).filterIsInstance<TextFieldWithBrowseButton>().single().text = "/opt/valgrind"
    all(component).filterIsInstance<RawCommandLineEditor>().single().text = "--leak-check=full"
    assertTrue(page.isModified)
    page.apply()
    assertEquals("/opt/valgrind", settings.valgrindPath)
    assertEquals("--leak-check=full", settings.analysisOptions)
    // After apply, the page and the settings agree again.
    assertFalse(page.isModified)

    // the page keeps its own list: a list changed in the settings shows as a change until reset copies it
    settings.suppressionFiles = mutableListOf("a.supp", "b.supp")
    assertTrue(page.isModified)
    page.reset()
    assertFalse(page.isModified)
  }

  @Test
  fun aFileAddedAfterApplyIsStoredOnlyByTheNextApply(@TempDir dir: Path) {
    startApplication(emptyList())
    val settings = ValgrindSettings.getInstance()
    settings.suppressionFiles = mutableListOf("a.supp")
    val page = ValgrindConfigurable()
    val component = page.createComponent()
    page.reset()
    page.apply()

    val added = Files.writeString(dir.resolve("b.supp"), "").toString()
    Messages.setTestInputDialog { added }
    try {
      // When Add asks for a file, the stubbed input dialog answers with the new file's path.
      all(component).filterIsInstance<JButton>().single { it.text == "Add" }.doClick()
    }
    finally {
      // The stub is cleared in finally so that it does not reach later tests.
      Messages.setTestInputDialog(null)
    }
    // The settings still hold only the applied list, while the page reports the pending addition.
    assertEquals(listOf("a.supp"), settings.suppressionFiles)
    assertTrue(page.isModified)
  }
}
