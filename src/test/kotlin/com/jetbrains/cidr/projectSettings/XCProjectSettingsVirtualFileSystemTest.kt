/*
 * Checks that XCProjectSettingsVirtualFileSystem hands out one cached file per path. The file it
 * returns carries the protocol URL and XcodeWorkspaceFileType.
 */
package com.jetbrains.cidr.projectSettings

import com.intellij.idea.startApplication
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class XCProjectSettingsVirtualFileSystemTest {
  @Test
  fun theRegisteredFileSystemGivesOneSettingsFilePerPath() {
    startApplication(emptyList())
    val fs = XCProjectSettingsVirtualFileSystem.getInstance()
    val file = fs.findFileByPath("/work/App.xcodeproj")!!

    // Both lookups return the same instance for one path, even the refreshing one.
    assertSame(file, fs.refreshAndFindFileByPath("/work/App.xcodeproj"))
    assertNotSame(file, fs.findFileByPath("/work/Other.xcodeproj"))
    // The URL is the file system's protocol followed by the unchanged path.
    assertEquals("appcode.project-settings:///work/App.xcodeproj", file.url)
    assertSame(XcodeWorkspaceFileType.INSTANCE, file.fileType)
  }
}
