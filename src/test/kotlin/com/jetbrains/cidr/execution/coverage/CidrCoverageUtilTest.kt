/*
 * Checks the batch helpers of CidrCoverageUtil on the local host: deleting files by extension, and
 * moving files by extension into one target directory.
 */
package com.jetbrains.cidr.execution.coverage

import com.jetbrains.cidr.system.LocalHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CidrCoverageUtilTest {
  /**
   * Lists the regular files under dir as sorted relative paths; use closes the stream that
   * Files.walk opens.
   */
  private fun files(dir: Path): List<String> =
    Files.walk(dir).use { paths -> paths.filter(Files::isRegularFile).map { dir.relativize(it).toString() }.sorted().toList() }

  @Test
  fun batchDeletionKeepsOtherExtensionsAndSubdirectories(@TempDir dir: Path) {
    listOf("a.gcda", "b.gcno", "c.txt", "sub/d.gcda").forEach {
      Files.createDirectories(dir.resolve(it).parent)
      Files.writeString(dir.resolve(it), "")
    }

    // With false, sub/d.gcda survives, so only matching files directly in dir are removed, and
    // c.txt is kept.
    CidrCoverageUtil.deleteFilesWithExtensionsInBatchMode(LocalHost.INSTANCE, dir, false, ".gcda", ".gcno")

    assertEquals(listOf("c.txt", "sub/d.gcda"), files(dir))
  }

  @Test
  fun movingKeepsOnlyFileNames(@TempDir dir: Path) {
    val target = Files.createDirectory(dir.resolve("coverage"))
    listOf("x/a.gcov", "y/b.gcov", "y/c.txt").forEach {
      Files.createDirectories(dir.resolve(it).parent)
      Files.writeString(dir.resolve(it), it)
    }

    // With true, files in the subdirectories x and y are moved as well; each lands in coverage
    // under its bare name, and c.txt stays where it was.
    CidrCoverageUtil.moveFilesWithExtensionInBatchMode(LocalHost.INSTANCE, dir, target, true, ".gcov")

    assertEquals(listOf("coverage/a.gcov", "coverage/b.gcov", "y/c.txt"), files(dir))
  }
}
