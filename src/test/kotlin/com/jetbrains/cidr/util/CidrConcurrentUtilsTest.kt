/*
 * Checks how waitCancelAware and getIfCompletedNormally read a CompletableFuture. waitCancelAware
 * returns the value of a completed future, rethrows a ProcessCanceledException failure as it is,
 * wraps any other failure in ExecutionException, times out when given a limit, and returns null
 * when the thread is interrupted. getIfCompletedNormally returns a value only for a future that
 * finished normally.
 */
package com.jetbrains.cidr.util

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.ProcessCanceledException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class CidrConcurrentUtilsTest {
  @Test
  fun waitingGivesTheResultAndPassesFailuresAndTimeoutsOn() {
    startApplication(emptyList())
    assertEquals(5, waitCancelAware(CompletableFuture.completedFuture(5), "five"))
    // The cancellation arrives unwrapped, whereas the IllegalStateException below arrives wrapped
    // in ExecutionException.
    assertThrows(ProcessCanceledException::class.java) {
      waitCancelAware(CompletableFuture.failedFuture<Int>(ProcessCanceledException()), "canceled")
    }
    assertThrows(ExecutionException::class.java) {
      waitCancelAware(CompletableFuture.failedFuture<Int>(IllegalStateException()), "failed")
    }
    // This overload takes a timeout as its second argument. Because the future is never completed,
    // the wait ends in TimeoutException.
    assertThrows(TimeoutException::class.java) { waitCancelAware(CompletableFuture<Int>(), 30, "never") }
    // An interrupted wait gives null and leaves the thread interrupted.
    Thread.currentThread().interrupt()
    assertNull(waitCancelAware(CompletableFuture<Int>(), "interrupted"))
    // Thread.interrupted also clears the interrupt flag, so the interrupt does not carry over into
    // later code on this thread.
    assertTrue(Thread.interrupted())
  }

  @Test
  fun onlyNormallyCompletedFuturesGiveTheirValue() {
    assertEquals("a", getIfCompletedNormally(CompletableFuture.completedFuture("a")))
    assertNull(getIfCompletedNormally(CompletableFuture<String>()))
    // A cancelled future counts as not completed normally, so the result is null instead of a
    // CancellationException.
    assertNull(getIfCompletedNormally(CompletableFuture<String>().also { it.cancel(false) }))
  }
}
