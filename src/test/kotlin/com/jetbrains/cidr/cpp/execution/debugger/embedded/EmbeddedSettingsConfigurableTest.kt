/*
 * Drives the embedded settings page end to end: the settings state is loaded into the page's
 * panel, a padded CubeMX path is typed and applied, and then the CubeMX lookup and the generator's
 * validation read the stored, trimmed path.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded

import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.embedded.stm32cubemx.CMakeSTM32CubeMXProjectGenerator
import com.jetbrains.cidr.cpp.embedded.stm32cubemx.RunStm32CubeMXAction
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.EmbeddedSettingsPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class EmbeddedSettingsConfigurableTest {
  @Test
  fun pageStoresTrimmedToolPathsWhichTheCubeMXLookupThenUses(@TempDir dir: File) {
    startApplication(emptyList())
    val state = EmbeddedSettingsState.getInstance()!!
    state.openOcdLocation = "/usr/bin/openocd"
    // Points at a file not yet created, so validation fails until the file exists.
    state.stm32CubeMXLocation = File(dir, "missing").path
    val page = EmbeddedSettingsConfigurable()
    val panel = page.createComponent() as EmbeddedSettingsPanel
    page.reset()
    assertFalse(page.isModified)
    assertFalse(CMakeSTM32CubeMXProjectGenerator.validateStm32CubeMx().isOk)

    val cubeMX = File(dir, "STM32CubeMX").apply { writeText("") }
    panel.stm32CubeMXLocation.text = "  ${cubeMX.path} "
    assertTrue(page.isModified)
    page.apply()
    assertEquals(cubeMX.path, state.stm32CubeMXLocation)
    // Applying leaves the unedited OpenOCD path as it was.
    assertEquals("/usr/bin/openocd", state.openOcdLocation)
    // The field still holds the padded text, so the modification check compares it trimmed.
    assertFalse(page.isModified)

    assertEquals(cubeMX, RunStm32CubeMXAction.findStm32CubeMX())
    assertTrue(CMakeSTM32CubeMXProjectGenerator.validateStm32CubeMx().isOk)
  }
}
