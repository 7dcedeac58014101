package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.idea.startApplication
import com.intellij.openapi.util.Version
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppCodeSwiftModuleIOCacheTest {
  @Test
  fun `a cached module's SDK comes from its SDK, architecture and version folders`(@TempDir dir: File) {
    val developer = File(dir, "Xcode.app/Contents/Developer")
    val ios = File(developer, "Platforms/iPhoneOS.platform")
    XMLPlistDriver().write(Plist(mapOf("Name" to "iphoneos", "Description" to "iOS", "Version" to "17.0")), File(ios, "Info.plist"))
    val sdkRoot = File(ios, "Developer/SDKs/iPhoneOS17.0.sdk")
    XMLPlistDriver().write(Plist(mapOf("CanonicalName" to "iphoneos17.0", "DisplayName" to "iOS 17.0", "Version" to "17.0",
                                       "DefaultProperties" to Plist(mapOf("PLATFORM_NAME" to "iphoneos")))),
                           File(sdkRoot, "SDKSettings.plist"))
    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)

    val cached = File(dir, "cache/16.4/arm64/iphoneos17.0/Foundation/Foundation.swiftinterface").apply { parentFile.mkdirs(); writeText("") }
    val cache = AppCodeSwiftModuleIOCache()
    val info = cache.getSDKInfoByCachedFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(cached)!!)
    assertEquals(listOf("iphoneos17.0", "iphoneos", "arm64", Version(16, 4, 0), null),
                 listOf(info.sdkName, info.sdkTypeName, info.architecture, info.sdkVersion, info.sdkVariant))
    assertEquals(File(sdkRoot.path).canonicalPath, File(info.homePath).canonicalPath)

    val other = File(cached.parentFile, "Other.swiftinterface").apply { writeText("") }
    assertSame(info, cache.getSDKInfoByCachedFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(other)!!), "one SDK folder, one answer")
  }
}
