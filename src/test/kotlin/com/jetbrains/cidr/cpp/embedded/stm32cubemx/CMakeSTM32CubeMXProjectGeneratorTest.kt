package com.jetbrains.cidr.cpp.embedded.stm32cubemx

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CMakeSTM32CubeMXProjectGeneratorTest {
  @Test
  fun locationMustBeAsciiWithoutWhitespace() {
    val generator = CMakeSTM32CubeMXProjectGenerator<Any>()
    assertTrue(generator.validate("/home/dev/blink").isOk)
    assertFalse(generator.validate("/home/a b/blink").isOk)
    assertFalse(generator.validate("/home/d\u00e9v/blink").isOk)
  }
}
