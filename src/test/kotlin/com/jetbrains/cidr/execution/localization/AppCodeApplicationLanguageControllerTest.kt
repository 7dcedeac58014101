/*
 * Checks how the language controller turns a language and a region into launch arguments, and how
 * it parses stored ids. A real language puts its code in parentheses for -AppleLanguages and YES
 * or NO for right-to-left text direction. Its locale is the language code, an underscore and the
 * region id, or the bare code for the default region. The default language yields no arguments at
 * all, and unknown or null ids fall back to the defaults.
 */
package com.jetbrains.cidr.execution.localization

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AppCodeApplicationLanguageControllerTest {
  private val controller = AppCodeApplicationLanguageController

  @Test
  fun realLanguageArguments() {
    val french = ApplicationLanguage.RealLanguage("French", "fr", false)
    assertEquals(listOf("-AppleLanguages", "(fr)", "-AppleTextDirection", "NO", "-AppleLocale", "fr_CA"),
                 controller.getCmdLanguageAndRegionSimulationArguments(french, ApplicationRegion.ApplicationCountry("CA", "Canada")))
    val arabic = ApplicationLanguage.RealLanguage("Arabic", "ar", true)
    assertEquals(listOf("-AppleLanguages", "(ar)", "-AppleTextDirection", "YES", "-AppleLocale", "ar"),
                 controller.getCmdLanguageAndRegionSimulationArguments(arabic, ApplicationRegion.default))
  }

  @Test
  fun pseudolanguageArguments() {
    assertEquals(emptyList<String>(),
                 controller.getCmdLanguageAndRegionSimulationArguments(ApplicationLanguage.default, ApplicationRegion.default))
    assertEquals(listOf("-NSAccentuateLocalizedStrings", "YES"),
                 controller.getCmdLanguageAndRegionSimulationArguments(
                   ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageAccentedLatin, ApplicationRegion.default))
  }

  @Test
  fun unknownIdsFallBackToDefaults() {
    assertSame(ApplicationLanguage.default, controller.parseLanguageOption("no-such-language"))
    // A null region id returns the very same default instance, not merely an equal one.
    assertSame(ApplicationRegion.default, controller.parseRegion(null))
    assertEquals("DE", controller.parseRegion("DE").id)
    assertEquals(ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageRLO,
                 controller.parseLanguageOption("IDELaunchSchemeLanguageRLO"))
  }
}
