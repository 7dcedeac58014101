/*
 * Checks that makeSnapshot copies the options' values at the moment it is called, so later edits
 * do not reach the Data it returned. It also checks that CppFileSupportedFileChecker accepts
 * existing C or C++ source and header files with an extension, and refuses other files and
 * directories.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CppFileRunConfigurationOptionsTest {
  @Test
  fun snapshotKeepsValuesOfItsTime() {
    val options = CppFileRunConfigurationOptions()
    options.sourceFile = "src/main.cpp"
    options.compilerOptions = "-O2"
    val snapshot = options.makeSnapshot()
    options.sourceFile = "other.c"
    // The two fields that were never set stay null in the snapshot, and the later change to
    // sourceFile is not seen.
    assertEquals(CppFileRunConfigurationOptions.Data("src/main.cpp", "-O2", null, null), snapshot)
  }

  @Test
  fun supportedFilesAreExistingSourcesWithAnExtension(@TempDir dir: Path) {
    val checker = CppFileSupportedFileChecker()
    fun check(path: Path) = checker.isSupportedFile(LocalFileSystem.getInstance().findFileByNioFile(path)!!)
    assertTrue(check(Files.createFile(dir.resolve("main.cpp"))))
    assertTrue(check(Files.createFile(dir.resolve("util.h"))))
    // A name without an extension is a known (header) type but is still refused.
    assertFalse(check(Files.createFile(dir.resolve("README"))))
    assertFalse(check(Files.createFile(dir.resolve("notes.txt"))))
    // A directory is refused even when its name ends like a source file.
    assertFalse(check(Files.createDirectory(dir.resolve("dir.cpp"))))
  }
}
