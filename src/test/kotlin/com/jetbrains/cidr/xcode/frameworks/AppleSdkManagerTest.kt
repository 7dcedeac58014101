package com.jetbrains.cidr.xcode.frameworks

import com.intellij.idea.startApplication
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppleSdkManagerTest {
  /**
   * Writes an XML plist made from the given key-value pairs to file.
   */
  private fun plist(file: File, vararg entries: Pair<String, Any>) = XMLPlistDriver().write(Plist(mapOf(*entries)), file)

  @Test
  fun `platforms and SDKs are read from the Xcode in use`(@TempDir dir: File) {
    val developer = File(dir, "Xcode.app/Contents/Developer")
    val ios = File(developer, "Platforms/iPhoneOS.platform")
    plist(File(ios, "Info.plist"), "Name" to "iphoneos", "Description" to "iOS", "Version" to "17.0")
    val sdk = File(ios, "Developer/SDKs/iPhoneOS17.0.sdk")
    // SupportedTargets supplies the vendor, sys and default deployment target that the triple base
    // is built from.
    plist(File(sdk, "SDKSettings.plist"),
          "CanonicalName" to "iphoneos17.0", "DisplayName" to "iOS 17.0", "Version" to "17.0",
          "DefaultProperties" to Plist(mapOf("PLATFORM_NAME" to "iphoneos")),
          "SupportedTargets" to Plist(mapOf("iphoneos" to Plist(mapOf(
            "LLVMTargetTripleVendor" to "apple", "LLVMTargetTripleSys" to "ios", "DefaultDeploymentTarget" to "17.0")))))
    // A platform folder without an Info.plist; platforms must still hold only the iOS platform.
    File(developer, "Platforms/Unknown.platform").mkdirs()

    // the settings of a selected (made-up) Xcode instead of the discovering ones
    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)
    val manager = AppleSdkManager.getInstance()

    val platform = manager.findPlatformByType(ApplePlatform.Type.IOS)!!
    assertEquals(listOf(platform), manager.platforms)
    val found = manager.findSdk("iphoneos")!!
    // findSdk finds the same SDK object by the platform name or by the canonical name.
    assertSame(found, manager.findSdk("iphoneos17.0"))
    assertEquals("iOS 17.0", found.displayName)
    // The triple base joins vendor, sys and deployment target: apple, ios and 17.0 give
    // apple-ios17.0.
    assertEquals("apple-ios17.0", found.defaultLLVMTargetTripleBase)
    // The id joins the canonical name, a middle part and the version with colons; here the middle
    // part reads null.
    assertEquals("iphoneos17.0:null:17.0", found.uniqueID)
    assertTrue(found.isDevice)
    // The only SDK present is also the default SDK.
    assertSame(found, manager.defaultSdk)
    assertNull(manager.findPlatformByType(ApplePlatform.Type.MACOS))
  }

  @Test
  fun `the DriverKit SDKs of macOS sort newest first after the macOS SDK, each with the triple of its own target`(@TempDir dir: File) {
    val developer = File(dir, "Xcode.app/Contents/Developer")
    val macos = File(developer, "Platforms/MacOSX.platform")
    plist(File(macos, "Info.plist"), "Name" to "macosx", "Description" to "macOS", "Version" to "14.0")
    // The SDKs are written in the order 19.0, 14.0, 23.0, so the sorted result cannot come from
    // the order they were written in.
    for ((name, target) in listOf("driverkit19.0" to "driverkit", "macosx14.0" to "macosx", "driverkit23.0" to "driverkit")) {
      // Keeps only digits and dots, so driverkit19.0 gives 19.0 and macosx14.0 gives 14.0.
      val version = name.filter { it.isDigit() || it == '.' }
      plist(File(macos, "Developer/SDKs/$name.sdk/SDKSettings.plist"),
            "CanonicalName" to name, "DisplayName" to name, "Version" to version,
            "DefaultProperties" to Plist(mapOf("PLATFORM_NAME" to "macosx")),
            "SupportedTargets" to Plist(mapOf(target to Plist(mapOf(
              "LLVMTargetTripleVendor" to "apple", "LLVMTargetTripleSys" to target, "DefaultDeploymentTarget" to version)))))
    }

    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)
    val manager = AppleSdkManager.getInstance()
    // reload is called after the path is selected, so the manager lists the SDKs written above.
    manager.reload()

    val sdks = manager.findPlatformByType(ApplePlatform.Type.MACOS)!!.sdks
    // The macOS SDK comes first, followed by the DriverKit SDKs from newest to oldest.
    assertEquals(listOf("macosx14.0", "driverkit23.0", "driverkit19.0"), sdks.map { it.name })
    // Each DriverKit SDK takes its sys from its own supported target, driverkit, not from the
    // platform's macosx.
    assertEquals(listOf("apple-macosx14.0", "apple-driverkit23.0", "apple-driverkit19.0"), sdks.map { it.defaultLLVMTargetTripleBase })
  }
}
