/*
 * Checks that CidrHasher hashes a directory of printer scripts by the contents of its files and
 * their relative paths.
 */
package com.jetbrains.cidr.system

import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CidrHasherTest {
  /**
   * Writes each named file below root, creating its parent directories, and returns root.
   */
  private fun printers(root: Path, vararg files: Pair<String, String>): Path {
    files.forEach { (name, text) -> Files.createDirectories(root.resolve(name).parent); Files.writeString(root.resolve(name), text) }
    return root
  }

  @Test
  fun aPrinterDirectoryHashesByItsFilesAndTheirPlaces(@TempDir dir: Path) {
    startApplication(emptyList())
    val hasher = CidrHasher.getInstance()
    // Each case uses its own root, so only the contents and relative paths differ between them.
    val a = hasher.getHash(printers(dir.resolve("a"), "gdb/printers.py" to "x = 1\n", "gdb/__init__.py" to ""))!!
    // The same files written in another order hash alike, while changed content or a different
    // subdirectory name changes the hash.
    assertEquals(a, hasher.getHash(printers(dir.resolve("b"), "gdb/__init__.py" to "", "gdb/printers.py" to "x = 1\n")))
    assertNotEquals(a, hasher.getHash(printers(dir.resolve("c"), "gdb/printers.py" to "x = 2\n", "gdb/__init__.py" to "")))
    assertNotEquals(a, hasher.getHash(printers(dir.resolve("d"), "qt/printers.py" to "x = 1\n", "qt/__init__.py" to "")))
  }
}
