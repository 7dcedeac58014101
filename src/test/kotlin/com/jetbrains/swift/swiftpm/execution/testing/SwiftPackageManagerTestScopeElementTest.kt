/*
 * Checks the text handed to swift test as a filter. A module.class/method path and a module.class
 * path come back unchanged from createFromPath, and a module name with no class or method gives
 * the module name alone.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SwiftPackageManagerTestScopeElementTest {
  @Test
  fun `test paths become module-qualified swift test patterns`() {
    assertEquals("AppTests.CalcTests/testAdd", SwiftPackageManagerTestScopeElement.createFromPath("AppTests.CalcTests/testAdd").pattern)
    assertEquals("AppTests.CalcTests", SwiftPackageManagerTestScopeElement.createFromPath("AppTests.CalcTests").pattern)
    assertEquals("AppTests", SwiftPackageManagerTestScopeElement("AppTests", null, null).pattern)
  }

  @Test
  fun `a path of the module alone scopes the whole module`() {
    assertEquals("AppTests", SwiftPackageManagerTestScopeElement.createFromPath("AppTests").pattern)
  }
}
