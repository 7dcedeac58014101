/*
 * Tests the STM32CubeMX project generator in two ways. Its location check accepts only ASCII paths
 * without spaces. Its settings step stays invalid, with an error text, until the configured
 * STM32CubeMX location points to an existing file.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx

import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.execution.debugger.embedded.EmbeddedSettingsState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CMakeSTM32CubeMXProjectGeneratorTest {
  @Test
  fun locationMustBeAsciiWithoutWhitespace() {
    val generator = CMakeSTM32CubeMXProjectGenerator<Any>()
    assertTrue(generator.validate("/home/dev/blink").isOk)
    assertFalse(generator.validate("/home/a b/blink").isOk)
    assertFalse(generator.validate("/home/d\u00e9v/blink").isOk)
  }

  @Test
  fun settingsStepBlocksCreationUntilSTM32CubeMXIsFound(@TempDir dir: File) {
    // The embedded settings are fetched through the running application, so it must be started
    // before getInstance is called.
    startApplication(emptyList())
    val settings = EmbeddedSettingsState.getInstance()!!
    settings.stm32CubeMXLocation = File(dir, "missing").path
    // The step is cast to the concrete settings step to reach createPanel, checkValid and
    // errorText.
    val step = CMakeSTM32CubeMXProjectGenerator<Any>().createStep(null, null) as CMakeSTM32CubeMXProjectSettingsStep<Any>
    // The panel is created before the first validity check.
    step.createPanel()
    assertFalse(step.checkValid())
    assertEquals("STM32CubeMX is not found", step.errorText)

    // An empty file is enough, because only the file's existence counts. The same step, without a
    // new panel, turns valid, so checkValid reads the setting again on each call.
    settings.stm32CubeMXLocation = File(dir, "STM32CubeMX").apply { writeText("") }.path
    assertTrue(step.checkValid())
    assertNull(step.errorText)
  }
}
