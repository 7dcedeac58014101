/*
 * Checks the CMakeCache.txt parser. A // line becomes the next entry's help string and a # line is
 * skipped. A quoted name may contain a colon, and a value may itself contain =. An entry without a
 * type comes out UNINITIALIZED, and a missing file throws CMakeException.
 */
package com.jetbrains.cidr.cpp.cmake.model

import com.jetbrains.cidr.cpp.cmake.CMakeException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CMakeCacheFileTest {
  @Test
  fun readsEntriesWithHelpAndQuotedNames(@TempDir dir: File) {
    val file = File(dir, "CMakeCache.txt")
    file.writeText("""
      # This is the CMakeCache file.
      //Path to a file.
      Qt5_DIR:PATH=/opt/qt5/lib/cmake/Qt5
      "WEIRD:NAME":STRING=a=b
      UNTYPED=1
    """.trimIndent())

    val vars = CMakeCacheFile(file, "UTF-8").variables

    assertEquals(listOf(CMakeVariable("Qt5_DIR", "/opt/qt5/lib/cmake/Qt5", CMakeVariable.Type.PATH, "Path to a file."),
                        CMakeVariable("WEIRD:NAME", "a=b", CMakeVariable.Type.STRING),
                        CMakeVariable("UNTYPED", "1", CMakeVariable.Type.UNINITIALIZED)), vars)
    // The help line attaches only to the entry directly after it.
    assertNull(vars[1].helpString)
  }

  @Test
  fun missingFileIsACMakeException(@TempDir dir: File) {
    assertThrows<CMakeException> { CMakeCacheFile(File(dir, "none.txt"), "UTF-8") }
  }
}
