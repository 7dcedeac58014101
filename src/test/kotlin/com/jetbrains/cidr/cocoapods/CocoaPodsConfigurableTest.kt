/*
 * Registers a Ruby SDK, clears the stored gem SDK, and steps a CocoaPodsConfigurable through its
 * page lifecycle on the Swing event thread. When nothing is chosen, reset is expected to preselect
 * the first Ruby SDK. That leaves the page modified until apply stores it. The finally block puts
 * back the application-wide settings and the SDK table.
 */
package com.jetbrains.cidr.cocoapods

import com.intellij.idea.startApplication
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkType
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class CocoaPodsConfigurableTest {
  @Test
  fun `with no gem SDK chosen the page offers the first Ruby SDK and applies it to the settings`() {
    startApplication(emptyList())
    val ruby = ProjectJdkImpl("ruby-3.3", RubySdkType.getInstance())
    ProjectJdkTable.getInstance().addJdk(ruby)
    val settings = CocoaPodsSettings.getInstance()
    val before = settings.gemSdk
    try {
      settings.gemSdk = null
      // The page is created and used on the event thread. An assertion failing inside
      // invokeAndWait is rethrown wrapped in an InvocationTargetException.
      SwingUtilities.invokeAndWait {
        val configurable = CocoaPodsConfigurable()
        assertFalse(configurable.isModified, "nothing is modified before the page is shown")
        configurable.createComponent()
        configurable.reset()
        // reset fills the page with the registered Ruby SDK while the settings still hold null, so
        // the page and the settings differ.
        assertTrue(configurable.isModified, "the offered SDK differs from the stored none")
        configurable.apply()
        assertSame(ruby, settings.gemSdk)
        assertFalse(configurable.isModified)
        configurable.disposeUIResources()
      }
    }
    finally {
      // The settings and the SDK table are application-wide, so both are restored even when an
      // assertion fails.
      settings.gemSdk = before
      ProjectJdkTable.getInstance().removeJdk(ruby)
    }
  }
}
