/*
 * Checks MesonConfigurable, the settings page for a linked Meson project's profile. The first test
 * reads and edits the page's text fields and applies them back to the linked settings. The second
 * waits for the page's check of the meson executable and looks for a version in its text.
 * textComponents collects every text component in the page's component tree.
 */
package com.jetbrains.cidr.meson.ui

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.ui.awaitShowingScopes
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import com.jetbrains.cidr.meson.ui.executable.MesonExecutableCacheService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.io.File
import java.nio.file.Path
import javax.swing.text.JTextComponent

class MesonConfigurableTest {
  @Test
  fun thePageShowsTheProfileAndStoresTheEditedOneBack(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val linked = MesonProjectSettings().apply {
      externalProjectPath = dir.toString()
      // The option containing a space checks the quoting used when the list becomes one line of
      // text.
      profiles = listOf(MesonProjectSettings.MesonProfile(name = "Release", buildDir = "out",
                                                          setupOptions = listOf("--prefix", "/opt/my dir")))
    }
    MesonSettings.getInstance(project).linkProject(linked)
    val page = MesonConfigurable(project)
    // Fields are found later by their content, not by their position.
    val fields = textComponents(page.createComponent())

    // The stored profile reads back unchanged through the fields.
    assertFalse(page.isModified)
    // Options are joined with spaces, and the one holding a space is quoted.
    assertEquals("--prefix \"/opt/my dir\"", fields.single { it.text.startsWith("--prefix") }.text)

    fields.single { it.text == "out" }.text = ""
    // Replacing the text replaces the whole option list.
    fields.single { it.text.startsWith("--prefix") }.text = "-Dwerror=true"
    assertTrue(page.isModified)
    // apply writes the fields into the linked settings object, whose profile is read below.
    page.apply()

    // An empty build directory is the default one; the profile keeps its name.
    assertEquals(MesonProjectSettings.MesonProfile(name = "Release", buildDir = "buildDir", setupOptions = listOf("-Dwerror=true")),
                 linked.profiles.single())
    // After apply the page matches the stored settings again.
    assertFalse(page.isModified)
    // The applied executable is offered again for the profile's toolchain.
    assertTrue("meson" in MesonExecutableCacheService.getInstance().getExecutables(null))
  }

  @Test
  fun thePageTellsTheVersionOfTheMesonFound(@TempDir dir: Path) {
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    MesonSettings.getInstance(project).linkProject(MesonProjectSettings().apply { externalProjectPath = dir.toString() })
    val component = MesonConfigurable(project).createComponent()

    val version = Regex("Meson \\d+\\.\\d+")
    // The page's check of the executable has run and shown its result.
    awaitShowingScopes()
    // A match anywhere in any text component counts, for example Meson 1.2.
    assertTrue(textComponents(component).any { version.containsMatchIn(it.text) })
  }

  private fun textComponents(container: Container): List<JTextComponent> =
    container.components.flatMap { listOfNotNull(it as? JTextComponent) + ((it as? Container)?.let(::textComponents) ?: emptyList()) }
}
