/*
 * Checks that TarUtil.decompress unpacks both gzipped and plain tar archives with contents,
 * executable mode, and symlinks intact. It also checks that entries cannot climb out of the target
 * folder and that a missing archive returns false.
 */
package com.jetbrains.cidr.system

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

class TarUtilTest {
  /**
   * Writes a directory entry, a header with mode 644, a tool with mode 755, a symlink cstdio
   * pointing at stdio.h, and an entry named ../outside.txt.
   */
  private fun archive(out: OutputStream) {
    TarArchiveOutputStream(out).use { tar ->
      fun file(name: String, text: String, mode: Int) {
        val bytes = text.toByteArray()
        // The entry size is set before the bytes are written, because the tar header comes ahead
        // of the data.
        tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong(); this.mode = mode })
        tar.write(bytes)
        tar.closeArchiveEntry()
      }
      tar.putArchiveEntry(TarArchiveEntry("usr/include/")); tar.closeArchiveEntry()
      file("usr/include/stdio.h", "int puts(const char*);", "644".toInt(8))
      file("usr/bin/tool", "#!/bin/sh", "755".toInt(8))
      tar.putArchiveEntry(TarArchiveEntry("usr/include/cstdio", TarArchiveEntry.LF_SYMLINK).apply { linkName = "stdio.h" }); tar.closeArchiveEntry()
      file("../outside.txt", "escaped", "644".toInt(8))
    }
  }

  @Test
  fun unpacksGzippedAndPlainArchivesInsideTheFolder(@TempDir dir: Path) {
    val gzipped = dir.resolve("a.tar.gz").toFile()
    archive(GzipCompressorOutputStream(gzipped.outputStream()))
    val plain = dir.resolve("b.tar").toFile()
    archive(plain.outputStream())

    for (source in listOf(gzipped, plain)) {
      val target = dir.resolve("out-" + source.name)
      assertTrue(TarUtil.decompress(source, target.toFile()))
      assertEquals("int puts(const char*);", Files.readString(target.resolve("usr/include/stdio.h")))
      assertTrue(Files.isExecutable(target.resolve("usr/bin/tool")))
      assertEquals(Path.of("stdio.h"), Files.readSymbolicLink(target.resolve("usr/include/cstdio")))
      // The target is dir/out-<name>, so ../outside.txt would land at dir/outside.txt.
      assertFalse(Files.exists(dir.resolve("outside.txt")), "an entry may not leave the folder")
    }
    // A missing archive yields false.
    assertFalse(TarUtil.decompress(dir.resolve("missing.tar").toFile(), dir.resolve("none").toFile()))
  }
}
