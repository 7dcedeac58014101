/*
 * Tests the CMake settings page end to end. Each test opens a project in a temporary directory
 * with given profiles, builds the page, edits its per-profile pages, and checks what apply writes
 * back to the settings. The shared open helper must come first: it starts the application, runs an
 * optional hook before the project opens (used here to register toolchains), seeds the profiles
 * and creates the page's component. The tests then cover generated names, name clashes, free-name
 * selection, the share checkbox, and the toolchain and generator combo boxes.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.ui.components.JBCheckBox
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Profile
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.intellij.util.system.OS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeConfigurableTest {
  /**
   * Returns the project's settings paired with the page. The profiles are set before
   * createComponent, and the tests destructure profileConfigurables in the order the profiles were
   * given. beforeOpen runs after the application starts but before the project opens, so anything
   * it registers at application level is already there when the page is built.
   */
  private fun open(dir: Path, vararg profiles: Profile, beforeOpen: () -> Unit = {}): Pair<CMakeSettings, CMakeConfigurable> {
    startApplication(emptyList())
    beforeOpen()
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = CMakeSettings.getInstance(project)
    settings.profiles = profiles.toList()
    return settings to CMakeConfigurable(project).also { it.createComponent() }
  }

  @Test
  fun `edited pages are applied to the settings, a generated name following its build type`(@TempDir dir: Path) {
    // Debug has no build type given, so its name counts as generated; Mine has a given name. After
    // apply, Debug's name follows its new build type to RelWithDebInfo, while Mine keeps its name
    // and only its build type changes.
    val (settings, configurable) = open(dir, Profile("Debug"), Profile("Mine", buildType = "Release"))
    val (debug, mine) = configurable.profileConfigurables
    // A freshly built page matches the settings. isModified turns true only after the edits below
    // and turns false again once apply has stored them.
    assertFalse(configurable.isModified)

    debug.buildType = "RelWithDebInfo"
    mine.buildType = "MinSizeRel"
    mine.storageLocation = CMakeSettings.State.Location.SHARED
    assertTrue(configurable.isModified)
    configurable.apply()

    assertEquals(listOf("RelWithDebInfo" to "RelWithDebInfo", "Mine" to "MinSizeRel"), settings.profiles.map { it.name to it.buildType })
    assertEquals(CMakeSettings.State.Location.SHARED, settings.profiles[1].storageLocation)
    assertFalse(configurable.isModified)
  }

  @Test
  fun `two profiles of one name are refused and the settings kept`(@TempDir dir: Path) {
    val (settings, configurable) = open(dir, Profile("A"), Profile("B"))
    // The rename makes two pages named A. apply must throw, and the stored list must still read A,
    // B.
    configurable.profileConfigurables[1].name = "A"

    assertThrows(ConfigurationException::class.java) { configurable.apply() }
    assertEquals(listOf("A", "B"), settings.profiles.map { it.name })
  }

  @Test
  fun `a new profile's name is free among the names the pages show before apply`(@TempDir dir: Path) {
    val (_, configurable) = open(dir, Profile("Release"))
    // The stored profile is still Release and only the page shows Debug. The expected Debug (1)
    // shows that the free-name search reads the names on the pages, not the stored ones.
    configurable.profileConfigurables.single().name = "Debug"
    assertEquals("Debug (1)", configurable.selectNextProfileName("Debug", ""))
  }

  @Test
  fun `a profile's page offers sharing beside its name, except for a profile from a preset`(@TempDir dir: Path) {
    val (_, configurable) = open(dir, Profile("Mine"), Profile("Preset", fromPreset = true))
    // Walks the component tree of a freshly created options panel depth-first and keeps the
    // checkboxes whose text is the bundle's share label.
    fun shareBoxes(page: CMakeProfileConfigurable): List<JBCheckBox> {
      fun all(c: java.awt.Component): List<java.awt.Component> = listOf(c) + ((c as? java.awt.Container)?.components?.flatMap(::all) ?: emptyList())
      return all(page.createOptionsPanel()).filterIsInstance<JBCheckBox>().filter { it.text == CLionCMakeBundle.message("cmake.settings.share.profile.checkbox") }
    }
    val (mine, preset) = configurable.profileConfigurables
    assertEquals(1, shareBoxes(mine).size)
    // A profile with fromPreset set gets no share checkbox at all.
    assertEquals(0, shareBoxes(preset).size)
  }

  @Test
  fun `a profile's toolchain is chosen in the toolchain combo box of its page and applied`(@TempDir dir: Path) {
    // The toolchain is added in a write action between beginUpdate and endUpdate, and before the
    // project opens, so the combo box built later can list it.
    val (settings, configurable) = open(dir, Profile("Mine")) {
      val toolchains = CPPToolchains.getInstance()
      WriteAction.run<RuntimeException> {
        toolchains.beginUpdate()
        toolchains.addToolchain(CPPToolchains.Toolchain(OS.Linux).apply { name = "Page Clang" })
        toolchains.endUpdate()
      }
    }
    val page = configurable.profileConfigurables.single()
    page.createOptionsPanel()
    // The message argument prints the listed names if the check fails.
    assertTrue("Page Clang" in page.getToolchainComboBoxNames(), page.getToolchainComboBoxNames().toString())

    // The combo box exists only after createOptionsPanel has run above, hence the non-null
    // assertion.
    page.toolchainComboBox!!.setToolchainName("Page Clang")
    configurable.apply()
    assertEquals("Page Clang", settings.profiles.single().toolchainName)
  }

  @Test
  fun `a toolchain chosen on a page shows the generator its profile gets by default`(@TempDir dir: Path) {
    val (_, configurable) = open(dir, Profile("Mine")) {
      WriteAction.run<RuntimeException> {
        CPPToolchains.getInstance().apply { beginUpdate(); addToolchain(CPPToolchains.Toolchain(OS.Linux).apply { name = "Page GCC" }); endUpdate() }
      }
    }
    val page = configurable.profileConfigurables.single()
    page.createOptionsPanel()
    page.toolchainComboBox!!.setToolchainName("Page GCC")
    // Waits for the queued background tasks before reading the generator box, so work queued by
    // the toolchain change has finished.
    BackgroundTaskQueue.waitForQueuedTasks()
    // For a Linux toolchain, the page is expected to show Unix Makefiles as the default generator.
    assertEquals("Unix Makefiles", page.generatorComboBox!!.defaultGeneratorName)
  }
}
