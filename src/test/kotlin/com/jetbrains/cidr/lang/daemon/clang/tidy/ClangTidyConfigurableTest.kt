/*
 * Checks the clang-tidy settings page against the global ClangTidySettings. reset loads the
 * settings into the page, and isModified compares the page with the current settings. apply writes
 * the page's values back to the settings.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClangTidyConfigurableTest {
  @Test
  fun resetShowsTheSettingsAndApplyWritesThePageBack() {
    startApplication(emptyList())
    val settings = ClangTidySettings.getInstance()!!
    val page = ClangTidyConfigurable()
    try {
      // Creates the page's UI first, so reset has fields to fill.
      page.createComponent()
      page.reset()
      assertFalse(page.isModified)

      settings.useExternalClangTidy = true
      settings.externalClangTidyPath = "/opt/llvm/bin/clang-tidy"
      // Changing the settings directly makes them differ from the page.
      assertTrue(page.isModified)
      page.reset()
      assertFalse(page.isModified)

      // the page still shows the values above; apply turns the settings back to them
      settings.useExternalClangTidy = false
      settings.externalClangTidyPath = "/usr/bin/clang-tidy"
      page.apply()
      assertTrue(settings.useExternalClangTidy)
      assertEquals("/opt/llvm/bin/clang-tidy", settings.externalClangTidyPath)
      // After apply, the page and the settings agree again.
      assertFalse(page.isModified)
    }
    finally {
      // Disposes the page's UI and resets the shared settings; the path is left as an empty
      // string.
      page.disposeUIResources()
      settings.useExternalClangTidy = false
      settings.externalClangTidyPath = ""
    }
  }
}
