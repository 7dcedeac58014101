/*
 * Lays out simulator profile bundles and device plists in a temporary directory, lets the registry
 * refresh from them on a background thread, and checks what it keeps. Device types and runtimes
 * come from bundles that hold an Info.plist and a profile.plist, and a loose text file does not
 * become a device type. Devices are ordered newest runtime first and take their version, scale,
 * family and launch architecture from their type and runtime. A device whose runtime is absent is
 * dropped.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.intellij.idea.startApplication
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SimulatorsRegistryTest {
  /**
   * Writes the given key and value pairs as an XML plist, creating the parent folders first.
   */
  private fun plist(file: File, vararg entries: Pair<String, Any>) {
    file.parentFile.mkdirs()
    XMLPlistDriver().write(Plist().apply { entries.forEach { put(it.first, it.second) } }, file)
  }

  /**
   * The folder name without its extension becomes the bundle name, and the version stays empty
   * unless given.
   */
  private fun bundle(dir: File, id: String, vararg profile: Pair<String, Any>, version: String = "") {
    plist(File(dir, "Contents/Info.plist"), "CFBundleIdentifier" to id, "CFBundleName" to dir.nameWithoutExtension,
          "CFBundleShortVersionString" to version)
    plist(File(dir, "Contents/Resources/profile.plist"), *profile)
  }

  @Test
  fun `reads device types, runtimes and devices, newest runtime first, dropping devices of unknown runtimes`(@TempDir dir: File) {
    startApplication(emptyList())
    val profiles = File(dir, "Profiles")
    bundle(File(profiles, "DeviceTypes/iPhone X.simdevicetype"), "dt.iphone", "supportedProductFamilyID" to 1L,
           "supportedArchs" to listOf("x86_64", "arm64"), "mainScreenScale" to 3.0)
    File(profiles, "DeviceTypes/notes.txt").apply { parentFile.mkdirs(); writeText("not a bundle") }
    bundle(File(profiles, "Runtimes/iOS 9.simruntime"), "rt.ios9", "supportedProductFamilyIDs" to listOf(1L), version = "9.3")
    bundle(File(profiles, "Runtimes/iOS 17.simruntime"), "rt.ios17", "supportedProductFamilyIDs" to listOf(1L, 2L), version = "17.0")
    val devices = File(dir, "Devices")
    plist(File(devices, "A/device.plist"), "UDID" to "A", "name" to "Zed", "deviceType" to "dt.iphone", "runtime" to "rt.ios9")
    plist(File(devices, "B/device.plist"), "UDID" to "B", "name" to "Beta", "deviceType" to "dt.iphone", "runtime" to "rt.ios17")
    plist(File(devices, "C/device.plist"), "UDID" to "C", "name" to "Gone", "deviceType" to "dt.iphone", "runtime" to "rt.removed")

    // get() waits for the background refresh to finish, so the checks below see the complete
    // registry.
    val registry = SimulatorsRegistry().refreshOnBackgroundThread(listOf(profiles), devices).get()

    assertEquals(listOf("dt.iphone"), registry.deviceTypes.map { it.id })
    assertEquals(setOf("rt.ios9", "rt.ios17"), registry.runtimes.map { it.id }.toSet())
    assertEquals(listOf("B", "A"), registry.configurations.map { it.udid })
    val device = registry.configurations.first()
    assertEquals("17.0", device.version)
    assertEquals(3, device.scale)
    assertEquals(1, device.launchDeviceFamily)
    assertEquals(ArchitectureValue.HOST_ARCH, device.launchArchitecture)
    assertTrue(registry.hasSupportedSimulators(1))
    // Family 2 has a runtime but no device type, so only the runtime check holds for it.
    assertFalse(registry.hasSupportedSimulators(2))
    assertTrue(registry.hasSupportedSimulatorRuntime(2))
  }
}
