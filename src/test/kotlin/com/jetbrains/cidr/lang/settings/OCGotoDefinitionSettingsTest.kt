/*
 * Checks that loading a saved OCGotoDefinitionSettings state changes the instance registered with
 * the application. Fields left unset in the saved object stay true. The finally block loads a
 * fresh default instance, so later tests see the defaults again.
 */
package com.jetbrains.cidr.lang.settings

import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OCGotoDefinitionSettingsTest {
  @Test
  fun `loading a saved state changes the registered settings`() {
    startApplication(emptyList())
    val saved = OCGotoDefinitionSettings().apply { USE_SMART_LOOKUP = false; CONSIDER_QUALIFIERS = false }
    val settings = OCGotoDefinitionSettings.getInstance()
    try {
      settings.loadState(saved)
      // The fields are read in the order smart lookup, imports, qualifiers, declaration; only the
      // two set to false change.
      assertEquals(listOf(false, true, false, true),
                   OCGotoDefinitionSettings.getInstance().state.run { listOf(USE_SMART_LOOKUP, CONSIDER_IMPORTS, CONSIDER_QUALIFIERS, CONSIDER_DECLARATION) })
    }
    finally {
      settings.loadState(OCGotoDefinitionSettings())
    }
  }
}
