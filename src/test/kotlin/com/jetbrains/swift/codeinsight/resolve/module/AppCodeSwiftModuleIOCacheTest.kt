/*
 * Checks how AppCodeSwiftModuleIOCache maps a file in its module cache back to SDK information.
 * The folder names under cache give the version, the architecture and the SDK name, so
 * cache/16.4/arm64/iphoneos17.0 yields Version(16, 4, 0), arm64, the name iphoneos17.0 and the
 * type iphoneos. A second file in the same SDK folder is expected to return the very same SdkInfo
 * object.
 */
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.util.Version
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.selectMadeUpXcodeWithIosSdk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppCodeSwiftModuleIOCacheTest {
  @Test
  fun `a cached module's SDK comes from its SDK, architecture and version folders`(@TempDir dir: File) {
    // The returned SDK root is what the cached module's homePath is later compared against.
    val sdkRoot = selectMadeUpXcodeWithIosSdk(dir)

    val cached = File(dir, "cache/16.4/arm64/iphoneos17.0/Foundation/Foundation.swiftinterface").apply { parentFile.mkdirs(); writeText("") }
    val cache = AppCodeSwiftModuleIOCache()
    val info = cache.getSDKInfoByCachedFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(cached)!!)
    assertEquals(listOf("iphoneos17.0", "iphoneos", "arm64", Version(16, 4, 0), null),
                 listOf(info.sdkName, info.sdkTypeName, info.architecture, info.sdkVersion, info.sdkVariant))
    // Both sides are compared as canonical paths, so two spellings of the same folder still match.
    assertEquals(File(sdkRoot.path).canonicalPath, File(info.homePath).canonicalPath)

    val other = File(cached.parentFile, "Other.swiftinterface").apply { writeText("") }
    assertSame(info, cache.getSDKInfoByCachedFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(other)!!), "one SDK folder, one answer")
  }
}
