/*
 * Tests how an STM32CubeMX .ioc text is read as Java properties and how the target MCU name is
 * taken from it. It also tests how the project status follows from the toolchain entry and from
 * two numbers about the .ioc and the generated sources.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx

import com.jetbrains.cidr.cpp.embedded.stm32cubemx.CubeMXManager.CubeStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException

class CubeMXManagerTest {
  /**
   * A sample .ioc with a comment line, MCU names and a pin signal whose colon is escaped, as
   * properties syntax allows.
   */
  private val ioc = """
    #MicroXplorer Configuration settings - do not modify
    Mcu.Family=STM32F0
    Mcu.Name=STM32F030F4Px
    Mcu.UserName=STM32F030F4Px
    ProjectManager.ProjectFileName=blink.ioc
    ProjectManager.TargetToolchain=SW4STM32
    PA4.Signal=GPIO\:Output
  """.trimIndent()

  @Test
  fun parsesIocAsProperties() {
    val map = CubeMXManager.parseIoc(ioc)
    // The backslash escape is removed, so the value reads GPIO:Output, and the comment line gives
    // no key.
    assertEquals("GPIO:Output", map["PA4.Signal"])
    assertEquals("STM32F030F4Px", CubeMXManager.targetMCU(map))
    assertNull(map.keys.firstOrNull { it.startsWith("#") })
    assertThrows<IOException> { CubeMXManager.parseIoc("Mcu.Name=\\uZZZZ") }
  }

  @Test
  fun targetMcuFallsBackToPartName() {
    // A blank user name is skipped in favour of Mcu.Name; with neither key the result is null.
    assertEquals("STM32F4", CubeMXManager.targetMCU(mapOf("Mcu.UserName" to " ", "Mcu.Name" to "STM32F4")))
    assertNull(CubeMXManager.targetMCU(mapOf("Mcu.Family" to "STM32F0")))
  }

  @Test
  fun statusFollowsToolchainAndGeneratedSources() {
    val map = CubeMXManager.parseIoc(ioc)
    // By these cases a second number above the first gives OK and one below it gives OUTDATED; -1
    // means the sources were never generated.
    assertEquals(CubeStatus.OK, CubeMXManager.computeStatus(map, 100, 200))
    assertEquals(CubeStatus.OUTDATED, CubeMXManager.computeStatus(map, 300, 200))
    assertEquals(CubeStatus.REQUIRES_GENERATION, CubeMXManager.computeStatus(map, 100, -1))
    // A toolchain other than the sample's gives WRONG_TARGET, and a map with no entries at all is
    // BROKEN.
    assertEquals(CubeStatus.WRONG_TARGET, CubeMXManager.computeStatus(map + ("ProjectManager.TargetToolchain" to "Makefile"), 100, 200))
    assertEquals(CubeStatus.BROKEN, CubeMXManager.computeStatus(emptyMap(), 100, 200))
  }
}
