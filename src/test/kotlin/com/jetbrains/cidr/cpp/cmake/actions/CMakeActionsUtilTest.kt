/*
 * Checks how a new target name is picked: the bundle's default name when it is free, otherwise the
 * default with the lowest unused number appended, counting from 1.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.jetbrains.cidr.cpp.CLionCMakeBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CMakeActionsUtilTest {
  private val default = CLionCMakeBundle.message("cmake.actions.newTargets.defaultName")

  @Test
  fun `a new target takes the default name, else the first free numbered one`() {
    assertEquals(default, generateCMakeTargetName(setOf("app")))
    assertEquals("${default}1", generateCMakeTargetName(setOf(default)))
    assertEquals("${default}2", generateCMakeTargetName(setOf(default, "${default}1", "${default}3")))
  }
}
