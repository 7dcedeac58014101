/*
 * Checks the default highlighting setting that the provider gives by file name. xib, plist and
 * xcscheme files get SKIP_INSPECTION, while a source file and a name with no extension get null.
 * The files are in-memory LightVirtualFiles with empty content, so only the name varies.
 */
package com.jetbrains.cidr

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class OCServiceFilesSuppressionProviderTest {
  @Test
  fun `service files skip inspection, sources keep the default`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val provider = OCServiceFilesSuppressionProvider()
    for (name in listOf("Main.xib", "Info.plist", "App.xcscheme")) {
      // The name is the assertion message, so a failure shows which file it came from.
      assertEquals(FileHighlightingSetting.SKIP_INSPECTION, provider.getDefaultSetting(project, LightVirtualFile(name, null, "")), name)
    }
    assertNull(provider.getDefaultSetting(project, LightVirtualFile("main.m", null, "")))
    assertNull(provider.getDefaultSetting(project, LightVirtualFile("Makefile", null, "")))
  }
}
