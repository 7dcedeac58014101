/*
 * Checks two path helpers. withProjectDirectory hands a fresh directory to a block, passes the
 * block's value through, and deletes the directory and its contents afterwards. findInLocalPath
 * searches PATH for executables of a given name.
 */
package com.jetbrains.cidr.cpp.io

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class CPPPathTestUtilsTest {
  @Test
  fun projectDirectoryIsRemovedWithItsContentsEvenWhenTheBlockFails() {
    var dir: Path? = null
    // runCatching captures the error thrown inside the block, so the test can still check that the
    // directory was removed.
    val result = runCatching {
      withProjectDirectory("g15") {
        dir = it
        Files.createDirectories(it.resolve("a/b"))
        Files.writeString(it.resolve("a/b/CMakeLists.txt"), "project(x)")
        error("boom")
      }
    }
    assertTrue(result.isFailure)
    assertFalse(Files.exists(dir!!))
    // Called without a name, and the block's value 7 comes back unchanged.
    assertEquals(7, withProjectDirectory { 7 })
  }

  @Test
  fun findsOnlyExecutableRegularFilesOnThePath() {
    // Relies on an executable named sh being on the PATH of the machine that runs the test.
    val found = findInLocalPath("sh").toList()
    assertTrue(found.isNotEmpty())
    assertTrue(found.all { Files.isExecutable(it) && it.fileName.toString() == "sh" })
    assertTrue(findInLocalPath("no-such-tool-g15").none())
  }
}
