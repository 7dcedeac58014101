package com.jetbrains.cidr.cpp.makefile.util.concurrent

import java.util.concurrent.atomic.AtomicInteger

/**
 * Guards a method of a class that keeps state between calls and so must not run on two threads at once: a call that
 * starts while another one runs is reported through [onViolation].
 */
class MkSingleThreadScope(private val className: String,
                          private val methodName: String,
                          private val onViolation: (String) -> Unit) {
  @PublishedApi
  internal val activeCalls = AtomicInteger()

  inline fun <T> ensureSingleThread(block: () -> T): T {
    enter()
    try {
      return block()
    }
    finally {
      activeCalls.decrementAndGet()
    }
  }

  @PublishedApi
  internal fun enter() {
    if (activeCalls.getAndIncrement() != 0) {
      onViolation("$className.$methodName() is called from ${Thread.currentThread().name} while another call runs")
    }
  }
}
