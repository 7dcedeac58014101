/*
 * Feeds two Xcode plugin extension dictionaries to XcodeExtensionsManagerEx and reads back what it
 * stored. It stores sentinel host apps per platform family and, per extension point, a debug mode
 * and a post-launch action. processPluginExtension returns true for the two extension names it
 * handles and null for any other, and the lookups are made only after those calls.
 */
package com.jetbrains.cidr.xcode.xcspec

import com.intellij.idea.startApplication
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionDebugMode
import com.jetbrains.cidr.xcode.Dictionary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class XcodeExtensionsManagerExTest {
  @Test
  fun `sentinel host apps and extension debug modes are taken from their extension points`() {
    startApplication(emptyList())
    val manager = XcodeExtensionsManagerEx()
    val file = File("IDEKit.xcplugindata")
    // The sentinel entries are grouped under platform family 'iphoneos'.
    val sentinel = Dictionary(mapOf("id" to "sentinel.ios", "platformFamily" to "iphoneos", "entry" to listOf(
      mapOf("bundleIdentifier" to "com.apple.today", "existingProcess" to "false", "installedPath" to "/Applications/Today.app", "name" to "Today"))))
    // The mapping names its family 'iPhoneOS' while the lookups ask for 'iphoneos', so families
    // match regardless of case. The two widget entries differ in bundle identifier, and the share
    // entry's debug mode matches no enum value.
    val mapping = Dictionary(mapOf("platformFamily" to "iPhoneOS", "entry" to listOf(
      mapOf("extensionPoint" to "com.apple.widget", "debugMode" to "Hosted", "action" to "launch.today", "bundleIdentifier" to "com.apple.today"),
      mapOf("extensionPoint" to "com.apple.widget", "debugMode" to "system", "action" to "launch.any"),
      mapOf("extensionPoint" to "com.apple.share", "debugMode" to "bogus"))))

    assertEquals(true, manager.processPluginExtension("Xcode.IDEKit.ExtensionSentinelHostApplications", sentinel, file))
    assertEquals(true, manager.processPluginExtension("Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier", mapping, file))
    assertNull(manager.processPluginExtension("Xcode.SomethingElse", mapping, file))

    assertEquals(listOf("com.apple.today"), manager.getSentinelHostAppsInfoList("iphoneos").map { it.bundleId })
    // A family with no entries gives an empty list rather than null.
    assertEquals(emptyList<Any>(), manager.getSentinelHostAppsInfoList("watchos"))
    assertEquals(ApplicationExtensionDebugMode.HOSTED, manager.getDebugMode("iphoneos", "com.apple.widget"))
    // The unrecognised 'bogus' falls back to DEFAULT, while 'Hosted' matched HOSTED despite its
    // capital letter.
    assertEquals(ApplicationExtensionDebugMode.DEFAULT, manager.getDebugMode("iphoneos", "com.apple.share"))
    assertEquals("launch.today", manager.getPostLaunchActionId("iphoneos", "com.apple.widget", "com.apple.today"))
    // A bundle id with no entry of its own gets the action of the widget entry that has no bundle
    // id.
    assertEquals("launch.any", manager.getPostLaunchActionId("iphoneos", "com.apple.widget", "com.example.other"))
  }
}
