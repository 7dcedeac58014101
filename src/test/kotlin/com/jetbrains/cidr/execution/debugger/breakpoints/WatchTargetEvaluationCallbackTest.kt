/*
 * Feeds evaluation outcomes into a WatchTargetEvaluationCallback and reads the result it completes
 * its deferred with. A CidrPhysicalValue is reported as Addressable and keeps the very same
 * object. Any other XValue, or an evaluation error, becomes a Problem.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.xdebugger.frame.XValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import kotlinx.coroutines.CompletableDeferred
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WatchTargetEvaluationCallbackTest {
  /**
   * The callback gets a fresh CompletableDeferred and must complete it inside block; getCompleted
   * throws if the deferred is still pending.
   */
  private fun evaluate(block: (WatchTargetEvaluationCallback) -> Unit): CidrWatchpointType.WatchTargetResult {
    val deferred = CompletableDeferred<CidrWatchpointType.WatchTargetResult>()
    block(WatchTargetEvaluationCallback(deferred))
    return deferred.getCompleted()
  }

  @Test
  fun `a physical value with an expression can be watched`() {
    val value = CidrPhysicalValue("counter", "int", "obj->counter")
    val result = evaluate { it.evaluated(value) }
    assertSame(value, (result as CidrWatchpointType.WatchTargetResult.Addressable).value)
  }

  @Test
  fun `other values and evaluation errors are problems`() {
    // A plain XValue cannot be watched, so the result is a Problem with a non-blank message.
    val other = evaluate { it.evaluated(object : XValue() {}) }
    assertTrue((other as CidrWatchpointType.WatchTargetResult.Problem).message.isNotBlank())

    // The error text is passed through unchanged as the problem message.
    val error = evaluate { it.errorOccurred("no symbol 'x' in current context") }
    assertEquals("no symbol 'x' in current context", (error as CidrWatchpointType.WatchTargetResult.Problem).message)
  }
}
