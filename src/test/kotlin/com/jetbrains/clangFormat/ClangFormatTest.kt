/*
 * Covers the clang-format integration, each test in a started application with a project opened on
 * a temporary directory. It checks the JSON schema provider and the files it applies to, and how
 * enabling clang-format sets clangd's formatting flag while the tracker is active. It also checks
 * when the code style modifier claims a project and how the settings page follows clangd being
 * switched off. The enabled flag lives in the project's code style custom settings, and
 * ClangFormatUtils.setClangFormatEnabled is the switch the tracker and modifier respond to.
 */
package com.jetbrains.clangFormat

import com.intellij.application.options.CodeStyle
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import com.jetbrains.clangFormat.components.ClangFormatModificationTracker
import com.jetbrains.clangFormat.components.ClangFormatTracker
import com.jetbrains.clangFormat.language.ClangFormatSchemaProvider
import com.jetbrains.clangFormat.settings.ClangFormatCodeStyleSettingsModifier
import com.jetbrains.clangFormat.settings.ClangFormatConfigurable
import com.jetbrains.clangFormat.settings.ClangFormatSettings
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** clang-format: its schema for configuration files, the clangd switch that follows it, and the code style override. */
class ClangFormatTest {
  /**
   * Starts the application before any project service is used.
   */
  private fun open(dir: Path): Project {
    startApplication(emptyList())
    return (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
  }

  /**
   * The stored flag that the last two tests expect the disabling function and the page's apply to
   * clear.
   */
  private fun enabled(project: Project) = CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings::class.java).ENABLED

  @Test
  fun `the registered schema covers clang-format files and the shown options`(@TempDir dir: Path) {
    val project = open(dir)
    // Picks the provider by identity among all registered providers; single fails unless it is
    // found exactly once.
    val provider = JsonSchemaProviderFactory.EP_NAME.extensionList.flatMap { it.getProviders(project) }.single { it === ClangFormatSchemaProvider }
    // Files are written to disk so the local file system can find them; only their names differ.
    val files = listOf(".clang-format", "_clang-format", "config.yaml")
      .map { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), "IndentWidth: 2\n"))!! }
    // The options file built for a source file's shown options.
    val shown = ClangFormatUtils.getActualClangFormatOptionsFile("IndentWidth: 2\n", "main.cpp")

    // .clang-format and _clang-format match, config.yaml does not, and the shown options file
    // does.
    assertEquals(listOf(true, true, false, true), (files + shown).map { provider.isAvailable(it) })
    assertFalse(shown.isWritable)
    // The bundled schema text must name the BasedOnStyle key.
    assertTrue(String(provider.schemaFile!!.contentsToByteArray()).contains("\"BasedOnStyle\""))
  }

  @Test
  fun `enabling clang-format makes clangd format until the tracker is disposed`(@TempDir dir: Path) {
    val project = open(dir)
    val clangd = ClangdSettings.getInstance(project)
    // Clangd starts off so the later check shows that enabling clang-format also turned it on.
    clangd.setClangdEnabled(false)
    val disposable = Disposer.newDisposable()
    ClangFormatTracker.activateClangFormatTracker(project, disposable)
    // With the tracker active but clang-format not yet enabled, clangd does not format.
    assertFalse(clangd.isFormatViaClangd)

    // The counter is captured so the enable call can be shown to increase it.
    val before = ClangFormatModificationTracker.getInstance().modificationCount
    ClangFormatUtils.setClangFormatEnabled(project, true)
    assertTrue(ClangFormatModificationTracker.getInstance().modificationCount > before)
    assertTrue(clangd.isFormatViaClangd && clangd.isClangdEnabled)

    // Disposing the tracker's disposable turns clangd formatting back off.
    Disposer.dispose(disposable)
    assertFalse(clangd.isFormatViaClangd)
  }

  @Test
  fun `the settings modifier overrides only while enabled and its disabling function turns it off`(@TempDir dir: Path) {
    val project = open(dir)
    val modifier = ClangFormatCodeStyleSettingsModifier()
    // Before enabling, the modifier does not claim the project.
    assertFalse(modifier.mayOverrideSettingsOf(project))

    ClangFormatUtils.setClangFormatEnabled(project, true)
    assertTrue(modifier.mayOverrideSettingsOf(project))
    // The disabling function, applied to the project's settings, clears the stored flag.
    modifier.disablingFunction!!.accept(CodeStyle.getSettings(project))
    assertFalse(enabled(project))
  }

  @Test
  fun `the settings checkbox shows the stored flag and is cleared when clangd is turned off`(@TempDir dir: Path) {
    open(dir)
    // Takes the current project, relying on the one just opened being found, and edits its
    // settings directly.
    val project = ProjectUtil.guessCurrentProject(null)
    val settings = CodeStyle.getSettings(project)
    settings.getCustomSettings(ClangFormatSettings::class.java).ENABLED = true
    val page = ClangFormatConfigurable()
    page.createComponent()
    // After reset the page shows the stored true flag, so nothing counts as modified.
    page.reset(settings)
    assertFalse(page.isModified(settings))

    // Switching clangd off on the UI topic changes the page so that it differs from the settings,
    // and apply then writes false.
    project.messageBus.syncPublisher(ClangdSettingsListener.TOPIC_UI).onClangdOnChanged(false)
    assertTrue(page.isModified(settings))
    page.apply(settings)
    page.disposeUIResources()
    assertFalse(enabled(project))
  }
}
