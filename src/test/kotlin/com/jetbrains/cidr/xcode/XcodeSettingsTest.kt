/*
 * Checks XcodeSettings.updateState when the saved Xcode path no longer exists. The settings switch
 * to the newest detected installation, list all detected paths newest first, and return messages
 * offering the other installation and the settings page, along with an information notification.
 */
package com.jetbrains.cidr.xcode

import com.intellij.idea.startApplication
import com.intellij.notification.NotificationType
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class XcodeSettingsTest {
  @Test
  fun `a vanished Xcode is replaced by the newest installed one and the others are offered`(@TempDir dir: File) {
    startApplication(emptyList())
    // Creates an installed Xcode bundle with the given app folder name and short version. The
    // xcodebuild file and version.plist are its only contents.
    fun xcode(app: String, version: String): XcodeInstallation {
      val developer = File(dir, "$app/Contents/Developer")
      File(developer, "usr/bin").mkdirs()
      File(developer, "usr/bin/xcodebuild").writeText("")
      XMLPlistDriver().write(Plist().apply { put("CFBundleShortVersionString", version) }, File(dir, "$app/Contents/version.plist"))
      return XcodeInstallation(developer)
    }
    val older = xcode("Xcode14.app", "14.3")
    val newer = xcode("Xcode15.app", "15.2")
    val settings = XcodeSettings()
    // The saved selection points at a bundle that was never created, and the list of detected
    // paths is empty.
    settings.loadState(XcodeSettings.State(File(dir, "Gone.app/Contents/Developer").path, emptyList()))

    val result = settings.updateState(listOf(older, newer))
    assertEquals(newer.basePath, result.selectedInstallation.basePath)
    // Detected paths come newest version first, so 15.2 comes before 14.3 even though it was
    // passed second.
    assertEquals(listOf(newer.basePath, older.basePath), settings.detectedXcodePaths)
    // mapNotNull keeps only the messages that carry an action: switching to the older
    // installation, then opening the Xcode settings.
    assertEquals(listOf(SwitchXcodeAction(older.baseFile), OpenXcodeSettingsAction), result.messages.mapNotNull { it.action })
    assertEquals(NotificationType.INFORMATION, result.notification!!.type)
    // The first message names the version and path that was switched to.
    assertEquals("Switching to Xcode 15.2 at ${newer.basePath}", result.messages.first().message)
  }
}
