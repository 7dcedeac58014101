/*
 * Checks what XcodeInstallation reads from a Developer folder. It reports whether Xcode is
 * installed by looking for usr/bin/xcodebuild. It takes its version and build from version.plist
 * in the bundle's Contents folder, and it reports where the .app sits.
 */
package com.jetbrains.cidr.xcode

import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class XcodeInstallationTest {
  @Test
  fun `version and layout are read from the application bundle`(@TempDir dir: File) {
    val developer = File(dir, "Xcode.app/Contents/Developer")
    // An empty xcodebuild file is enough for isInstalled; the second test shows that without it
    // the installation is not installed.
    File(developer, "usr/bin").mkdirs()
    File(developer, "usr/bin/xcodebuild").writeText("")
    // version.plist sits in Contents, one level above the Developer folder passed to the
    // constructor.
    XMLPlistDriver().write(Plist().apply {
      put("CFBundleShortVersionString", "15.2")
      put("ProductBuildVersion", "15C500b")
    }, File(dir, "Xcode.app/Contents/version.plist"))

    val installation = XcodeInstallation(developer)
    assertTrue(installation.isInstalled)
    // applicationFilePath is the .app folder two levels above Developer, given as an absolute
    // path.
    assertEquals(File(dir, "Xcode.app").absolutePath, installation.applicationFilePath)
    // displayVersion joins the short version and the build: "15.2" and "15C500b" give "15.2
    // (15C500b)".
    assertEquals("15.2 (15C500b)", installation.displayVersion)
    assertTrue(installation.version.versionNumber.isOrGreaterThan(15, 2))
  }

  @Test
  fun `a folder without xcodebuild is not installed and has an unknown version`(@TempDir dir: File) {
    val installation = XcodeInstallation(File(dir, "Nothing.app/Contents/Developer"))
    assertFalse(installation.isInstalled)
    // Without a readable bundle the version string is "unknown", and version reports isUnknown.
    assertEquals("unknown", installation.versionString)
    assertTrue(installation.version.isUnknown)
  }
}
