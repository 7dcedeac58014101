/*
 * Checks that `AppCodeModuleType` supports Java source roots and rejects Java test source roots.
 */
package com.jetbrains.cidr.project

import org.jetbrains.jps.model.java.JavaSourceRootType
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppCodeModuleTypeTest {
  @Test
  fun `test source roots are not supported, sources are`() {
    val type = AppCodeModuleType()
    assertTrue(type.isSupportedRootType(JavaSourceRootType.SOURCE))
    assertFalse(type.isSupportedRootType(JavaSourceRootType.TEST_SOURCE))
  }
}
