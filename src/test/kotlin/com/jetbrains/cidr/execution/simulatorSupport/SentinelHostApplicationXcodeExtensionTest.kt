/*
 * Builds the host application extension from dictionaries and checks which entries become host
 * application records. An extension needs an id, a platform family and an entry list, or creation
 * returns null. An empty entry list still gives an extension with no hosts. An entry with only a
 * bundle identifier is skipped rather than failing the whole extension.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.jetbrains.cidr.xcode.Dictionary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SentinelHostApplicationXcodeExtensionTest {
  /**
   * The existing-process value is text: "TRUE" reads as true and "no" as false, as the expected
   * records show.
   */
  private val springBoard = mapOf("bundleIdentifier" to "com.apple.springboard", "existingProcess" to "TRUE",
                                  "installedPath" to "/System/Library/CoreServices/SpringBoard.app", "name" to "Home Screen")
  private val today = mapOf("bundleIdentifier" to "com.apple.today", "existingProcess" to "no",
                            "installedPath" to "/Applications/Today.app", "name" to "Today")

  @Test
  fun hostApplicationsAreReadFromTheEntries() {
    val extension = SentinelHostApplicationXcodeExtension.create(Dictionary(mapOf(
      "id" to "Xcode.IDEKit.ExtensionSentinelHostApplications.iOS", "platformFamily" to "iOS",
      "entry" to listOf(springBoard, today, mapOf("bundleIdentifier" to "incomplete")))))
    assertNotNull(extension)
    assertEquals("iOS", extension!!.platformFamily)
    // Records keep the entries' order, and each takes the identifier, the name, the process flag
    // and then the installed path.
    assertEquals(listOf(HostApplicationInfo("com.apple.springboard", "Home Screen", true, "/System/Library/CoreServices/SpringBoard.app"),
                        HostApplicationInfo("com.apple.today", "Today", false, "/Applications/Today.app")),
                 extension.hostApplicationList)
  }

  @Test
  fun extensionsWithoutIdPlatformOrEntryListAreRejected() {
    assertNull(SentinelHostApplicationXcodeExtension.create(Dictionary(mapOf("platformFamily" to "iOS", "entry" to listOf(today)))))
    assertNull(SentinelHostApplicationXcodeExtension.create(Dictionary(mapOf("id" to "x", "entry" to listOf(today)))))
    assertNull(SentinelHostApplicationXcodeExtension.create(Dictionary(mapOf("id" to "x", "platformFamily" to "iOS"))))
    assertEquals(emptyList<HostApplicationInfo>(),
                 SentinelHostApplicationXcodeExtension.create(Dictionary(mapOf("id" to "x", "platformFamily" to "iOS", "entry" to emptyList<Any>())))!!
                   .hostApplicationList)
  }
}
