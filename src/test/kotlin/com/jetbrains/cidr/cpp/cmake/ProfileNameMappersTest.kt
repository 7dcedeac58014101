/*
 * Checks the profile-name mappers chained into a directory name, and that the profile hash tells
 * null apart from an empty string.
 */
package com.jetbrains.cidr.cpp.cmake

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.util.zip.CRC32

class ProfileNameMappersTest {
  @Test
  fun profileNameBecomesDirectoryFriendly() {
    val mapped = SanitizeFileNameMapper(WhitespaceToDashMapper(LowerCaseMapper("Release  My/Tc")))
    // The name is lowered, the two spaces become two dashes and the slash is dropped.
    assertEquals("release--mytc", mapped)
  }

  @Test
  fun hashKeepsNullAndEmptyApart() {
    fun hash(value: String?): Long = CRC32().also { CalcProfilesHashUpdateNullableString(it)(value) }.value
    assertNotEquals(hash(null), hash(""))
    assertEquals(hash("Debug"), hash("Debug"))
  }
}
