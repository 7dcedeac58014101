/*
 * Covers the clang-tidy file state: it keeps one config file per directory, finds config files in
 * a file's ancestor directories, and removes entries by directory.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ClangTidyFilesStateImplTest {
  @Test
  fun keepsOneFilePerDirectoryAndLooksUpAncestors() {
    val state = ClangTidyFilesStateImpl()
    val root = File("/proj/.clang-tidy")
    // Two of the three files are in /proj, so the set keeps two entries, and the second /proj file
    // is one of them.
    state.setClangTidyFiles(listOf(root, File("/proj/.clang-tidy-other"), File("/proj/sub/.clang-tidy")))
    assertEquals(2, state.clangTidyFiles.size)
    assertTrue(File("/proj/.clang-tidy-other") in state.clangTidyFiles)

    assertTrue(state.hasClangTidyFilesInPath(File("/proj/a/b/main.cpp")))
    assertFalse(state.hasClangTidyFilesInPath(File("/other/main.cpp")))

    // Removing any file in /proj drops that directory's entry, whatever the file's name.
    state.removeClangTidyFile(File("/proj/unrelated.txt"))
    assertFalse(state.hasClangTidyFilesInPath(File("/proj/a/main.cpp")))
    assertTrue(state.hasClangTidyFilesInPath(File("/proj/sub/x/main.cpp")))
  }
}
