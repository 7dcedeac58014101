/*
 * Checks the key that FileNameWithoutExtensionIndex stores for a file name.
 */
package com.jetbrains.cidr.lang.search

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.indexing.FileContent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileNameWithoutExtensionIndexTest {
  /**
   * The indexer is run on a FileContent whose only overridden member is getFile; the keys of the
   * resulting map are returned.
   */
  private fun keys(file: VirtualFile): Set<String> =
    FileNameWithoutExtensionIndex().indexer.map(object : FileContent {
      override fun getFile(): VirtualFile = file
    }).keys

  @Test
  fun keyIsTheNameWithoutItsLastExtensionLowerCasedOnCaseInsensitiveFileSystems() {
    // "Foo.Bar.h" gives "Foo.Bar": only the last extension is removed, and the case is kept.
    assertEquals(setOf("Foo.Bar"), keys(LightVirtualFile("Foo.Bar.h", null, "")))
    val insensitive = object : LightVirtualFile("Foo.H", null, "") {
      override fun isCaseSensitive(): Boolean = false
    }
    // On a case-insensitive file system "Foo.H" gives "foo", lower-cased.
    assertEquals(setOf("foo"), keys(insensitive))
  }
}
