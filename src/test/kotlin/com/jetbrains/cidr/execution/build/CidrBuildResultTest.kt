/*
 * Checks how CidrBuildResult.merge combines two results and how messageType follows from a
 * result's flags.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.openapi.ui.MessageType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrBuildResultTest {
  @Test
  fun mergeKeepsEarliestStartAndLaterMessageAndSumsCounts() {
    val later = CidrBuildResult(true, false, 200, 7, errors = 1, warnings = 2, message = "second")
    val earlier = CidrBuildResult(false, true, 100, 5, errors = 3, warnings = 4, message = "first")

    val merged = later.merge(earlier)

    // Merging gives the first two flags false and true, as earlier had them, and earlier's start
    // of 100. The counts add up: 7+5 to 12, errors 1+3 to 4, warnings 2+4 to 6. The message is
    // kept from later.
    assertEquals(CidrBuildResult(false, true, 100, 12, 4, 6, "second"), merged)
    // With the merged flags the result reports ERROR, while later on its own reports INFO.
    assertEquals(MessageType.ERROR, merged.messageType)
    assertEquals(MessageType.INFO, later.messageType)
  }
}
