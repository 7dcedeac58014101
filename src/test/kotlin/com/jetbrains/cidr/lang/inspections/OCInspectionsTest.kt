/*
 * Checks that the null-dereference and memory-leak inspections name the main data-flow inspection
 * as their main tool while it names none, and that the endless-loop inspection shares its group.
 */
package com.jetbrains.cidr.lang.inspections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class OCInspectionsTest {
  @Test
  fun dataFlowInspectionsReportUnderTheMainDfaTool() {
    val main = OCDFAInspection()
    assertNull(main.mainToolId)
    assertEquals(main.shortName, OCInspections.NullDereference().mainToolId)
    assertEquals(main.shortName, OCInspections.MemoryLeak().mainToolId)
    assertEquals(main.groupDisplayName, OCInspections.EndlessLoop().groupDisplayName)
  }
}
