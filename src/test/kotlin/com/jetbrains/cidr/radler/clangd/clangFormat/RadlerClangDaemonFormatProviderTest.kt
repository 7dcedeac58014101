/*
 * Checks RadlerClangDaemonFormatProvider. One test checks how the clang-format enabled switch is
 * kept in step between the backend's custom code-style data and ClangFormatSettings. The other
 * checks which clang-format text convertCodeStyleToClangFormat returns with and without a backend
 * export. A listener counts code-style change notifications to show which direction of sync
 * notifies.
 */
package com.jetbrains.cidr.radler.clangd.clangFormat

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsListener
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.jetbrains.clangFormat.settings.ClangFormatSettings
import com.jetbrains.rd.ide.model.BooleanValue
import com.jetbrains.rider.model.formatterModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.settings.RiderCustomCodeStyleSettings
import com.jetbrains.rider.settings.key
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RadlerClangDaemonFormatProviderTest {
  /**
   * The backend setting key that holds whether clang-format support is enabled.
   */
  private val enabledKey = key("CodeStyle/CodeFormatting/CppClangFormat/EnableClangFormatSupport")

  @Test
  fun `the clang-format switch follows the backend, or the widget when the change came from it`(@TempDir dir: Path) {
    // Plugin descriptors are loaded before the application starts, so the services the test uses
    // are available.
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    var notified = 0
    // Counts each code-style change notification for the project.
    CodeStyleSettingsManager.getInstance(project).addListener(CodeStyleSettingsListener { notified++ })
    val provider = RadlerClangDaemonFormatProvider()

    val settings = CodeStyleSettings()
    settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).data[enabledKey] = BooleanValue(true)
    // With false, the backend value is the source: its true is copied into
    // ClangFormatSettings.ENABLED.
    provider.syncClangFormatSettings(project, settings, false)
    assertTrue(settings.getCustomSettings(ClangFormatSettings::class.java).ENABLED)
    // Copying from the backend sends one notification.
    assertEquals(1, notified)

    settings.getCustomSettings(ClangFormatSettings::class.java).ENABLED = false
    // With true, the change came from the widget, so ClangFormatSettings.ENABLED is written back
    // into the backend data.
    provider.syncClangFormatSettings(project, settings, true)
    assertEquals(BooleanValue(false), settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).data[enabledKey])
    // Writing back to the backend sends no further notification.
    assertEquals(1, notified)
  }

  @Test
  fun `the style comes from the backend, with the LLVM fallback when it has none`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val provider = RadlerClangDaemonFormatProvider()
    // The text expected whenever no style is exported: an LLVM-based configuration.
    val fallback = "# Empty CLion C/C++ Code Style settings\nBasedOnStyle: LLVM"

    // Without a project there is no backend to ask.
    assertEquals(fallback, provider.convertCodeStyleToClangFormat(null, CodeStyleSettings()))
    project.solution.formatterModel.exportClangFormat.set { "BasedOnStyle: Google\n" }
    // The backend's export is returned unchanged.
    assertEquals("BasedOnStyle: Google\n", provider.convertCodeStyleToClangFormat(project, CodeStyleSettings()))
    project.solution.formatterModel.exportClangFormat.set { "" }
    // A backend export with no text also gives the fallback.
    assertEquals(fallback, provider.convertCodeStyleToClangFormat(project, CodeStyleSettings()))
  }
}
