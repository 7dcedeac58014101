package com.jetbrains.cidr.cpp.util.concurrent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CPPSharedLazyComputationTest {
  @Test
  fun successIsComputedOnceAndFailureIsRetried() {
    var runs = 0
    val failing = { if (++runs == 1) throw IllegalStateException("first") else "value" }.shared()

    assertEquals("first", assertThrows<IllegalStateException> { failing() }.message)
    assertEquals("value", failing())
    assertEquals("value", failing())
    assertEquals(2, runs)
  }
}
