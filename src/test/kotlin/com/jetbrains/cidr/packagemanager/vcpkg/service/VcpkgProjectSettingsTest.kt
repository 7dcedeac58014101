/*
 * Checks that the vcpkg project settings survive a round trip through their JDOM state, and what
 * loadState does with entries that are missing or have no value.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service

import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VcpkgProjectSettingsTest {
  private fun VcpkgProjectSettings.flags() =
    listOf(isAutomaticCheckingOnLaunch, isAutomaticFoundErrors, isAutomaticReloadCMake, isAutomaticBootstrapAfterUpdate)

  @Test
  fun stateIsWrittenAndReadBack() {
    val saved = VcpkgProjectSettings().apply {
      isAutomaticCheckingOnLaunch = true
      isAutomaticReloadCMake = false
    }
    val loaded = VcpkgProjectSettings().apply { loadState(saved.state) }
    // The two values set carry over, and the other two flags keep their defaults: true for found
    // errors, false for bootstrap after update.
    assertEquals(listOf(true, true, false, false), loaded.flags())
  }

  @Test
  fun missingOrUnreadableValuesFallBackToTheDefaults() {
    val state = Element("mainNode")
      .addContent(Element("isAutomaticFoundErrors").apply { setAttribute("value", "false") })
      .addContent(Element("isAutomaticReloadCMake"))
    val loaded = VcpkgProjectSettings().apply {
      isAutomaticCheckingOnLaunch = true
      loadState(state)
    }
    // isAutomaticCheckingOnLaunch was set true but has no element, so it returns to false;
    // isAutomaticReloadCMake has an element without a value and takes its default true.
    assertEquals(listOf(false, false, true, false), loaded.flags())
  }
}
