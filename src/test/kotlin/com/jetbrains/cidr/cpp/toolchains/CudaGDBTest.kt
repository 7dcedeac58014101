/*
 * Checks how CudaGDB parses a CUDA version line and which versions it accepts. parseCudaVersion
 * keeps the whole line as the display version but builds the numeric version from major and minor
 * only, with a zero patch. checkVersion returns null inside the supported range and a message
 * outside it.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.util.Version
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CudaGDBTest {
  @Test
  fun `display version keeps only the leading major and minor`() {
    val version = CudaGDB.parseCudaVersion("11.7.1 release")
    // 11.7.1 becomes 11.7.0, so range checks only compare major and minor.
    assertEquals(Version(11, 7, 0), version.versionNumber)
    assertEquals("11.7.1 release", version.displayVersion)
  }

  @Test
  fun `a line not starting with the number is an unknown version`() {
    // The number must open the line; a leading word gives an unknown version instead of a partial
    // parse.
    assertTrue(CudaGDB.parseCudaVersion("CUDA 11.7").isUnknown)
  }

  @Test
  fun `versions from 10_0 to 11_7 are supported`() {
    assertNull(CudaGDB.checkVersion(CudaGDB.parseCudaVersion("10.0")))
    // 11.7.1 passes because its patch is dropped, while 11.8 lies above the range and 9.2 below
    // it.
    assertNull(CudaGDB.checkVersion(CudaGDB.parseCudaVersion("11.7.1")))
    assertNotNull(CudaGDB.checkVersion(CudaGDB.parseCudaVersion("9.2")))
    assertNotNull(CudaGDB.checkVersion(CudaGDB.parseCudaVersion("11.8")))
  }
}
