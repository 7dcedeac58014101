/*
 * Tests XCWorkspaceFile on a workspace bundle written into a temporary folder. Its
 * contents.xcworkspacedata holds one root project reference and a group that contains a nested
 * reference, and xcshareddata holds a settings plist that selects the build system. After load,
 * rootItems holds only top-level entries while allItems flattens the groups, and each item's path
 * is resolved from its location prefix and its parent.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.idea.startApplication
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class XCWorkspaceFileTest {
  @Test
  fun readsItemsWithTheirLocationsAndTheSharedBuildSystem(@TempDir dir: Path) {
    startApplication(emptyList())
    val base = dir.toFile()
    val root = File(base, "All.xcworkspace").apply { mkdirs() }
    val data = File(root, "contents.xcworkspacedata").apply {
      writeText("""<?xml version="1.0" encoding="UTF-8"?>
        |<Workspace version = "1.0">
        |  <FileRef location = "group:App/App.xcodeproj"></FileRef>
        |  <Group location = "container:Libs" name = "Libs">
        |    <FileRef location = "group:Lib.xcodeproj"></FileRef>
        |  </Group>
        |</Workspace>""".trimMargin())
    }
    File(root, "xcshareddata").mkdirs()
    // The build system type is read from this shared settings plist, and the value Original is
    // expected to map to XcodeBuildSystemType.Original.
    File(root, "xcshareddata/WorkspaceSettings.xcsettings").writeText("""<?xml version="1.0" encoding="UTF-8"?>
      |<plist version="1.0"><dict><key>BuildSystemType</key><string>Original</string></dict></plist>""".trimMargin())

    val fs = LocalFileSystem.getInstance()
    val workspace = XCWorkspaceFile(fs.refreshAndFindFileByIoFile(root)!!, fs.refreshAndFindFileByIoFile(data)!!, true)
    workspace.load(ProjectFilesChanges())

    assertEquals(2, workspace.rootItems.size)
    assertEquals(3, workspace.allItems.size, "the group's child counts among all items, not the roots")
    assertEquals(File(base, "App/App.xcodeproj").path, workspace.rootItems[0].path, "group-relative at the root: the workspace's folder")
    val group = workspace.rootItems[1]
    // Only the nested reference has a parent, so single picks it out of the flattened list.
    val lib = workspace.allItems.single { it.parent != null }
    assertSame(group, lib.parent)
    assertEquals(File(File(base, "Libs"), "Lib.xcodeproj").path, lib.path, "group-relative inside a group: the group's folder")
    assertEquals(XcodeBuildSystemType.Original, workspace.buildSystemType)
  }
}
