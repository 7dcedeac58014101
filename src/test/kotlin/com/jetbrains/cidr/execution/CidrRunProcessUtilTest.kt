/*
 * Checks how CidrRunProcessUtil.runProcess treats its timeout argument, running short sh scripts
 * through a BaseProcessHandler.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.process.BaseProcessHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrRunProcessUtilTest {
  /**
   * The process starts at once; the second argument is the command-line text given to the handler.
   */
  private fun handler(script: String) =
    BaseProcessHandler(ProcessBuilder("sh", "-c", script).start(), "sh -c $script")

  @Test
  fun aZeroTimeoutWaitsForTheProcessAsTheVcpkgExecutorMeansIt() {
    // A timeout of 0 waits without a limit, so the 0.3 s script finishes and its output is
    // collected.
    val output = CidrRunProcessUtil.runProcess(handler("sleep 0.3; echo done"), null, 0)
    assertFalse(output.isTimeout)
    assertEquals("done", output.stdout.trim())
  }

  @Test
  fun aPositiveTimeoutStopsALongerProcess() {
    // 200 ms is shorter than the 5 s sleep, so the run ends as a timeout.
    val output = CidrRunProcessUtil.runProcess(handler("sleep 5"), null, 200)
    assertTrue(output.isTimeout)
  }
}
