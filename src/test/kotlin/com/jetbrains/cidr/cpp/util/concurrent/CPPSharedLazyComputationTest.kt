/*
 * Checks the shared() wrapper around a computation. A successful result is kept and returned to
 * later callers without running again. A thrown exception reaches the caller and is not kept. When
 * a waiting caller is interrupted, it may clear only the run it waited on, so callers that arrive
 * later keep sharing the newer run.
 */
package com.jetbrains.cidr.cpp.util.concurrent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class CPPSharedLazyComputationTest {
  @Test
  fun successIsComputedOnceAndFailureIsRetried() {
    var runs = 0
    // The first run throws and the second returns value; the counter of two shows that no third
    // run happened.
    val failing = { if (++runs == 1) throw IllegalStateException("first") else "value" }.shared()

    assertEquals("first", assertThrows<IllegalStateException> { failing() }.message)
    assertEquals("value", failing())
    assertEquals("value", failing())
    assertEquals(2, runs)
  }

  @Test
  fun aWaiterOfAnOlderRunLeavesTheNewerRunShared() {
    val release = CountDownLatch(1)
    val runs = AtomicInteger()
    val shared = { runs.incrementAndGet(); release.await(); "value" }.shared()
    // Each caller thread is polled until it is WAITING, so it is known to be blocked on the shared
    // computation before the next one starts; interruption is swallowed so the thread simply ends.
    fun caller() = thread { try { shared() } catch (_: InterruptedException) {} }
      .also { while (it.state != Thread.State.WAITING) Thread.sleep(1) }

    // first starts run one and blocks on the latch, while early and late wait for that run.
    val first = caller()
    val early = caller()
    val late = caller()
    early.interrupt(); early.join() // gives up and clears the first run
    // second finds run one cleared and starts run two.
    val second = caller()
    late.interrupt(); late.join()   // waited on the first run: must leave the second one in place
    // third must join run two instead of starting another run.
    val third = caller()
    release.countDown()
    listOf(first, second, third).forEach { it.join() }
    // Runs one and two finish once the latch opens; a count of three would mean late had cleared
    // run two.
    assertEquals(2, runs.get())
  }
}
