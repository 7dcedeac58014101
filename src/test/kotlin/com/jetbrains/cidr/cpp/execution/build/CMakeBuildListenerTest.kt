/*
 * Feeds build output to the CMake build listener in chunks and checks the progress indicator it
 * drives. A make line such as [ 42%] sets the fraction to 0.42, and the rest of the line becomes
 * the second text, even when the line arrives in two chunks. A Ninja line [done/total] sets done
 * divided by total.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.EmptyProgressIndicator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class CMakeBuildListenerTest {
  @Test
  fun `make percentages drive the progress, across split chunks`() {
    val indicator = EmptyProgressIndicator().apply { isIndeterminate = true }
    val ignored = mutableListOf<String>()
    // Overrides chunkIgnored to collect each chunk the listener hands to it.
    val listener = object : CMakeBuildListener(indicator) {
      override fun chunkIgnored(chunk: String) { ignored += chunk }
    }
    listener.onTextAvailable("[ 42%] Build", ProcessOutputTypes.STDOUT)
    listener.onTextAvailable("ing x.o\n", ProcessOutputTypes.STDOUT)
    assertFalse(indicator.isIndeterminate)
    assertEquals(0.42, indicator.fraction, 1e-9)
    assertEquals("Building x.o", indicator.text2)

    listener.onTextAvailable("warning: x", ProcessOutputTypes.STDOUT)
    listener.onTextAvailable(" here\n", ProcessOutputTypes.STDOUT)
    // Output on STDERR neither moves the progress nor reaches chunkIgnored.
    listener.onTextAvailable("[100%] Done\n", ProcessOutputTypes.STDERR)
    // The warning chunks are reported as they arrived, not joined into one line.
    assertEquals(listOf("warning: x", " here\n"), ignored)
    assertEquals(0.42, indicator.fraction, 1e-9)
  }

  @Test
  fun `ninja counts give the fraction and a zero total is ignored`() {
    val indicator = EmptyProgressIndicator()
    val listener = CMakeBuildListener(indicator, isNinja = true)
    listener.onTextAvailable("[3/12] Linking app\n", ProcessOutputTypes.STDOUT)
    // 3 of 12 gives 0.25.
    assertEquals(0.25, indicator.fraction, 1e-9)
    assertEquals("Linking app", indicator.text2)
    // A total of 0 would divide by zero, so the line leaves the fraction at 0.25.
    listener.onTextAvailable("[1/0] Nothing\n", ProcessOutputTypes.STDOUT)
    assertEquals(0.25, indicator.fraction, 1e-9)
  }
}
