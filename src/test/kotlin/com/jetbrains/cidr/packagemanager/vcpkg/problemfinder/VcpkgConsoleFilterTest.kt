/*
 * Checks that the vcpkg console filter recognises a missing vcpkgTools.xml and offers one action
 * on it, and that other errors about that file yield nothing.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.problemfinder

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class VcpkgConsoleFilterTest {
  @Test
  fun missingVcpkgToolsXmlGetsABootstrapFixNearTheLineEnd(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val filter = VcpkgConsoleFilter(project, VCPKGPackageManager("main", dir.resolve("vcpkg")))

    val line = "error: /opt/vcpkg/scripts/vcpkgTools.xml: No such file or directory\n"
    val items = filter.applyFilter(line, 100)!!.resultItems
    val fix = items[0] as VcpkgConsoleFilter.VcpkgToolsErrorResultItem
    // The 70-character line, newline included, ends at offset 100, so it starts at 30; the
    // highlight 98 to 99 covers the last character before the newline.
    assertEquals(98 to 99, fix.highlightStartOffset to fix.highlightEndOffset)
    assertEquals(1, fix.getActions().size)
    // Matching ignores case and needs neither the error prefix nor a trailing newline.
    assertTrue(filter.applyFilter("vcpkgTools.xml: no such file or directory", 40) != null)

    // A different complaint about the same file gives null.
    assertNull(filter.applyFilter("error: vcpkgTools.xml is malformed", 40))
  }
}
