/*
 * Checks three things about OCExternalDocConfigurable: the page is compared against the stored
 * documentation browser, apply writes the page's own choice back, and reset lands on the browser
 * that getSupportedBrowser reports.
 */
package com.jetbrains.cidr.settings

import com.intellij.idea.startApplication
import com.jetbrains.cidr.documentation.settings.OCExternalDocSettings
import com.jetbrains.cidr.documentation.settings.OCExternalDocSettings.Browser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OCExternalDocConfigurableTest {
  @Test
  fun thePageShowsTheStoredBrowserAndAppliesItsChoiceBack() {
    startApplication(emptyList())
    val settings = OCExternalDocSettings.getInstance()
    settings.setBrowser(Browser.DASH)

    val page = OCExternalDocConfigurable()
    page.createComponent()
    assertFalse(page.isModified)

    // The page still holds DASH from createComponent, so a stored XCODE counts as a difference and
    // apply puts DASH back.
    settings.setBrowser(Browser.XCODE)
    assertTrue(page.isModified)
    page.apply()
    assertEquals(Browser.DASH, settings.browser)

    settings.setBrowser(Browser.INGREDIENTS)
    // With INGREDIENTS stored, reset followed by apply leaves WEB_BROWSER in the settings.
    page.reset()
    assertEquals(Browser.WEB_BROWSER, OCExternalDocSettings.getSupportedBrowser())
    page.apply()
    assertEquals(Browser.WEB_BROWSER, settings.browser)
    page.disposeUIResources()
  }
}
