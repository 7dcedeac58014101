/*
 * Checks that RWAMap lets a map change only on the thread with write access or inside
 * RWASupport.parsingScope. It also checks that the key view it hands out cannot be used to remove
 * entries.
 */
package com.jetbrains.cidr.xcode

import com.intellij.idea.startApplication
import com.intellij.util.ThrowableRunnable
import com.jetbrains.cidr.xcode.model.RWAChecker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.concurrent.thread

class RWAMapTest {
  @Test
  fun `model collections are changed only with write access or while parsing`() {
    startApplication(emptyList()) // this thread becomes the one with write access
    // RWAChecker guards the wrapped LinkedHashMap. This first put runs on the application thread,
    // so it succeeds.
    val map = RWAMap(LinkedHashMap<String, Int>(), RWAChecker())
    map["a"] = 1

    var failure: Throwable? = null
    thread {
      // On another thread, a plain put fails with IllegalStateException and adds nothing, while
      // the same kind of put inside parsingScope succeeds. Afterwards the map holds a and c but
      // not b.
      failure = runCatching { map["b"] = 2 }.exceptionOrNull()
      RWASupport.parsingScope<Unit>(ThrowableRunnable<java.io.IOException> { map["c"] = 3 })
    }.join()

    assertTrue(failure is IllegalStateException)
    assertEquals(mapOf("a" to 1, "c" to 3), LinkedHashMap(map))
    // Even on the thread with write access, the key view is read-only: removing through it throws
    // UnsupportedOperationException.
    assertThrows<UnsupportedOperationException> { (map.keys as MutableSet<String>).remove("a") }
  }
}
