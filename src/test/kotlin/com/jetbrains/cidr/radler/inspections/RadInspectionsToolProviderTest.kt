/*
 * Checks that RadInspectionsToolProvider lists CppCStyleCast but leaves out
 * CppEvaluationInternalFailure when the test runs outside internal mode.
 */
package com.jetbrains.cidr.radler.inspections

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RadInspectionsToolProviderTest {
  @Test
  fun `outside internal mode the engine's internal evaluation-failure inspection is left out`() {
    val classes = RadInspectionsToolProvider().inspectionClasses.toList()
    assertTrue(CppCStyleCast::class.java in classes)
    assertFalse(CppEvaluationInternalFailure::class.java in classes)
  }
}
