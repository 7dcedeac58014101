/*
 * Checks how BuildSetting splits a value into lists and reads it as booleans, files, architectures
 * and recursive path entries. It also checks how the unresolved value is edited as a list with
 * change tracking, and how VariableExtractor recognizes a value that is a single variable
 * reference with qualifiers.
 */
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
    // Plain, double-quoted, backslash-escaped and trailing-space items.
    val paths = BuildSetting("HEADER_SEARCH_PATHS", "/usr/include \"/opt/my headers/**\" /a\\ b  ")
    // Quotes stay in the string item, the escaped space joins /a and b into one item, and trailing
    // spaces give no empty item.
    assertEquals(listOf("/usr/include", "\"/opt/my headers/**\"", "/a b"), paths.stringList)
    assertEquals(listOf(PathListEntry("/usr/include", File("/usr/include"), false),
                        PathListEntry("\"/opt/my headers/**\"", File("/opt/my headers"), true),
                        PathListEntry("/a b", File("/a b"), false)), paths.pathList)

    // The repeated arm64 is dropped, and the first-seen order is kept.
    assertEquals(listOf(ArchitectureValue.arm64, ArchitectureValue.x86_64), BuildSetting("ARCHS", "arm64 x86_64 arm64").architectures.asList())
    assertTrue(BuildSetting("SUPPORTS_MACCATALYST", "YES").boolean)
    // Only YES in upper case counts as true.
    assertFalse(BuildSetting("SUPPORTS_MACCATALYST", "yes").boolean)
    assertNull(BuildSetting("INFOPLIST_FILE", " ").absoluteFile)
    // A null value gives an empty list instead of null.
    assertEquals(emptyList<String>(), BuildSetting("UNSET", null).stringList)
  }

  @Test
  fun `an apostrophe inside double quotes neither ends the quoting nor splits the item`() {
    val paths = BuildSetting("HEADER_SEARCH_PATHS", "\"/Users/ann/O'Brien files/include\" /usr/include")
    // The apostrophe does not start or end any quoting inside double quotes, so the path stays one
    // item.
    assertEquals(listOf("\"/Users/ann/O'Brien files/include\"", "/usr/include"), paths.stringList)
  }

  @Test
  fun `unresolved values are edited as lists, quoting items with spaces, and report whether they changed`() {
    // The third argument is the unresolved value. isModified stays false until the unresolved
    // value differs from this one.
    val setting = BuildSetting("OTHER_CFLAGS", "-DA -DB", "-DA ${'$'}(inherited)")
    assertEquals(listOf("-DA", "${'$'}(inherited)"), setting.unresolvedStringList)
    assertFalse(setting.isModified)
    // An item that contains a space is wrapped in double quotes when it is appended.
    setting.appendUnresolvedStringList("-I/my dir")
    assertEquals(listOf("-DA", "${'$'}(inherited)", "\"-I/my dir\""), setting.unresolvedValue)
    assertTrue(setting.isModified)
    setting.setUnresolvedString("-DA ${'$'}(inherited)")
    // Setting the original unresolved text back makes isModified false again.
    assertFalse(setting.isModified)

    val paths = BuildSetting("HEADER_SEARCH_PATHS", null, null)
    // The true argument marks the entry recursive, while its unresolved value stays plain include.
    paths.appendUnresolvedPathList("include", true)
    assertEquals(listOf("include"), paths.unresolvedPathList.map { it.unresolvedValue })
    assertTrue(paths.unresolvedPathList.single().isRecursive)

    val archs = BuildSetting("ARCHS", "arm64", "${'$'}(ARCHS_STANDARD:quoted,upper)")
    // PATTERN must match the whole string as one variable reference. Qualifiers after the colon
    // are split on commas, so quoted,upper gives the list quoted, upper.
    val matcher = BuildSetting.VariableExtractor.PATTERN.matcher(archs.unresolvedString!!)
    assertTrue(matcher.matches())
    assertEquals("ARCHS_STANDARD" to listOf("quoted", "upper"), BuildSetting.VariableExtractor.getVariableAndQualifiers(matcher)!!.let { it.first to it.second })
    // Two references in one string do not match.
    assertFalse(BuildSetting.VariableExtractor.PATTERN.matcher("${'$'}(A) ${'$'}(B)").matches())
  }
}
