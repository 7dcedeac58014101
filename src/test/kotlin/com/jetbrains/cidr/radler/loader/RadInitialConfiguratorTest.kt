/*
 * Checks that RadInitialConfigurator turns AUTO_POPUP_JAVADOC_INFO on only when the Rad.Init.Cfg.1
 * property is unset, and leaves the user's value alone on a later run.
 */
package com.jetbrains.cidr.radler.loader

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.ide.util.PropertiesComponent
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RadInitialConfiguratorTest {
  @Test
  fun `the first start turns the documentation popup on, later starts keep the user's choice`() = runBlocking {
    // Clearing the property makes the next execute behave as a first start.
    PropertiesComponent.getInstance().setValue("Rad.Init.Cfg.1", null)
    val settings = CodeInsightSettings.getInstance()
    settings.AUTO_POPUP_JAVADOC_INFO = false

    RadInitialConfigurator().execute(this)
    assertTrue(settings.AUTO_POPUP_JAVADOC_INFO)

    settings.AUTO_POPUP_JAVADOC_INFO = false
    RadInitialConfigurator().execute(this)
    assertFalse(settings.AUTO_POPUP_JAVADOC_INFO)
  }
}
