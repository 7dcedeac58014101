/*
 * Builds build-service messages by hand with protobuf's CodedOutputStream and parses them with the
 * generated BuildMessages classes. It then checks which sections AppCodeBuildLogSection.create
 * accepts. A named section without the root flag keeps its title, identifier, raw type and domain
 * type. The root parent, and a section titled Untitled with an empty identifier, give null.
 */
package com.jetbrains.cidr.execution.build.log

import com.google.protobuf.CodedOutputStream
import com.jetbrains.cidr.xcode.auto_generated.BuildMessages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class AppCodeBuildLogSectionTest {
  /**
   * Runs write against a coded stream over a byte buffer; flush is needed because the coded stream
   * buffers its output, so out could otherwise be empty or short.
   */
  private fun bytes(write: (CodedOutputStream) -> Unit): ByteArray {
    val out = ByteArrayOutputStream()
    val coded = CodedOutputStream.newInstance(out)
    write(coded)
    coded.flush()
    return out.toByteArray()
  }

  /**
   * Field numbers as the assertions read them: 2 title, 3 identifier, 4 raw type, 6 domain type
   * identifier. Field 1 is written only when root is true, so other sections leave it at its
   * default.
   */
  private fun section(root: Boolean, title: String, identifier: String) = bytes {
    if (root) it.writeBool(1, true)
    it.writeString(2, title)
    it.writeString(3, identifier)
    it.writeInt64(4, 7)
    it.writeString(6, "Xcode.IDEActivityLogDomainType.target")
  }

  @Test
  fun `build service messages are read into sections, the root and unnamed sections are dropped`() {
    // In a section append, field 1 is the section and field 2 its parent, here the root.
    val append = bytes { it.writeByteArray(1, section(false, "Build target App", "s1")); it.writeByteArray(2, section(true, "", "root")) }
    val close = bytes { it.writeByteArray(1, section(false, "Untitled", "")) }
    // Each field-1 entry is one message: field 2 inside carries a section append, field 3 a
    // section close. Field 9 is an extra top-level field, and parsing still yields exactly the two
    // messages.
    val data = bytes { out ->
      out.writeByteArray(1, bytes { it.writeByteArray(2, append) })
      out.writeByteArray(1, bytes { it.writeByteArray(3, close) })
      out.writeString(9, "a field of a newer service")
    }

    val messages = BuildMessages.Messages.parseFrom(data).messagesList
    assertEquals(2, messages.size)
    assertTrue(messages[0].hasSectionAppend())
    assertFalse(messages[0].hasMessageAppend())
    val sectionAppend = messages[0].sectionAppend
    assertTrue(sectionAppend.hasParentSection())

    val section = AppCodeBuildLogSection.create(sectionAppend.section)!!
    assertEquals("Build target App", section.title)
    assertEquals("s1", section.identifier)
    assertEquals(7L, section.rawType)
    assertEquals("Xcode.IDEActivityLogDomainType.target", section.xcodeDomainTypeIdentifier)
    assertNull(AppCodeBuildLogSection.create(sectionAppend.parentSection))
    assertTrue(messages[1].hasSectionClose())
    assertNull(AppCodeBuildLogSection.create(messages[1].sectionClose.section))
  }
}
