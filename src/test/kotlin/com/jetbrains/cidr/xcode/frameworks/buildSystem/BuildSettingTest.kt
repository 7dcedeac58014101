package com.jetbrains.cidr.xcode.frameworks.buildSystem

import com.jetbrains.apple.sdk.ArchitectureValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class BuildSettingTest {
  @Test
  fun `list values split on spaces outside quotes, and path lists mark recursive entries`() {
    val paths = BuildSetting("HEADER_SEARCH_PATHS", "/usr/include \"/opt/my headers/**\" /a\\ b  ")
    assertEquals(listOf("/usr/include", "\"/opt/my headers/**\"", "/a b"), paths.stringList)
    assertEquals(listOf(PathListEntry("/usr/include", File("/usr/include"), false),
                        PathListEntry("\"/opt/my headers/**\"", File("/opt/my headers"), true),
                        PathListEntry("/a b", File("/a b"), false)), paths.pathList)

    assertEquals(listOf(ArchitectureValue.arm64, ArchitectureValue.x86_64), BuildSetting("ARCHS", "arm64 x86_64 arm64").architectures.asList())
    assertTrue(BuildSetting("SUPPORTS_MACCATALYST", "YES").boolean)
    assertFalse(BuildSetting("SUPPORTS_MACCATALYST", "yes").boolean)
    assertNull(BuildSetting("INFOPLIST_FILE", " ").absoluteFile)
    assertEquals(emptyList<String>(), BuildSetting("UNSET", null).stringList)
  }
}
