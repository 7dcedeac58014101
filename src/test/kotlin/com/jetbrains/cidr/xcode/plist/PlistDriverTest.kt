/*
 * Tests PlistDriver.readAnyFormat on XML, ASCII and binary property lists. XML is written by
 * XMLPlistDriver and read back, ASCII text is passed as bytes, and the binary case is assembled by
 * hand from a header, objects, an offset table and a trailer. Malformed input is expected to raise
 * SpecParsingException, while readAnyFormatSafe returns null instead.
 */
package com.jetbrains.cidr.xcode.plist

import com.jetbrains.cidr.xcode.SpecParsingException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File

class PlistDriverTest {
  @Test
  fun `XML plist written and read back keeps all value types`(@TempDir dir: File) {
    // One value of each type the writer handles: string, integer as Long, real, boolean, data,
    // array and nested dictionary.
    val plist = Plist()
    plist["Name"] = "App"
    plist["Count"] = 3L
    plist["Scale"] = 2.5
    plist["Enabled"] = true
    plist["Data"] = byteArrayOf(1, 2, 3)
    plist["Items"] = listOf("a", "b")
    plist["Nested"] = Plist().apply { put("Key", "Value") }
    val file = File(dir, "Info.plist")
    XMLPlistDriver().write(plist, file)

    // The DOCTYPE line shows the XML form was written; readAnyFormat then has to pick the format
    // from the content.
    assertTrue(file.readText().contains("<!DOCTYPE plist"))
    val read = PlistDriver.readAnyFormat(file)
    assertEquals("App", read.getString("Name"))
    assertEquals(3L, read.getInteger("Count"))
    // The real comes back as a Double and is compared through the plain getter.
    assertEquals(2.5, read["Scale"])
    assertEquals(true, read.getBoolean("Enabled"))
    assertArrayEquals(byteArrayOf(1, 2, 3), read["Data"] as ByteArray)
    assertEquals(listOf("a", "b"), read.getAttributeList("Items", String::class.java, null))
    assertEquals("Value", read.getDictionary("Nested", null).getString("Key"))
  }

  @Test
  fun `XML root array becomes Item keys and a foreign root fails`() {
    val xml = "<?xml version=\"1.0\"?><plist version=\"1.0\"><array><string>x</string><integer>7</integer></array></plist>"
    // A root array has no keys, so its entries are stored by index as Item0, Item1 and so on, and
    // integers read back as Long.
    val read = PlistDriver.readAnyFormat(xml.toByteArray())
    assertEquals("x", read.getString("Item0"))
    assertEquals(7L, read["Item1"])
    assertThrows<SpecParsingException> { PlistDriver.readAnyFormat("<html/>".toByteArray()) }
  }

  @Test
  fun `ASCII plist with comments, quotes, arrays and data`() {
    // The quoted value uses backslash escapes that the parser decodes. Unquoted words such as 1.2
    // and arm64 stay strings, and a trailing comma inside the array is accepted.
    val text = """
      // settings
      { Name = "My \"App\"\n"; /* bare */ Version = 1.2;
        Archs = (arm64, x86_64, ); Blob = <0aff>; Empty = {}; }
    """.trimIndent()
    val read = PlistDriver.readAnyFormat(text.toByteArray())
    assertEquals("My \"App\"\n", read.getString("Name"))
    assertEquals("1.2", read.getString("Version"))
    assertEquals(listOf("arm64", "x86_64"), read["Archs"])
    assertArrayEquals(byteArrayOf(0x0a, 0xff.toByte()), read["Blob"] as ByteArray)
    assertTrue(read.getDictionary("Empty", null).isEmpty())
    // An entry without its closing semicolon is refused.
    assertThrows<SpecParsingException> { PlistDriver.readAnyFormat("{ a = b }".toByteArray()) }
  }

  @Test
  fun `ASCII plist unicode escapes are read, and a short one fails as a parse error`() {
    assertEquals("Caf\u00e9", PlistDriver.readAnyFormat("{ Name = \"Caf\\U00e9\"; }".toByteArray()).getString("Name"))
    // The \U escape here needs four hex digits; with only three, the parse fails.
    assertThrows<SpecParsingException> { PlistDriver.readAnyFormat("{ Name = \"Caf\\U00e\"; }".toByteArray()) }
  }

  @Test
  fun `binary plist dictionary is read`() {
    // {"k": "v", "n": 5, "t": true}: objects dict, k, v, n, 5, t, true
    val objects = listOf(
      byteArrayOf(0xD3.toByte(), 1, 3, 5, 2, 4, 6),
      byteArrayOf(0x51, 'k'.code.toByte()), byteArrayOf(0x51, 'v'.code.toByte()),
      byteArrayOf(0x51, 'n'.code.toByte()), byteArrayOf(0x10, 5),
      byteArrayOf(0x51, 't'.code.toByte()), byteArrayOf(0x09))
    val out = ByteArrayOutputStream()
    out.write("bplist00".toByteArray())
    // Each object's start offset is recorded as it is written; the header takes eight bytes, so
    // the first object starts at offset 8.
    val offsets = objects.map { bytes -> out.size().also { out.write(bytes) } }
    val tableOffset = out.size()
    // write(Int) keeps only the low byte, so each offset table entry takes one byte, which matches
    // the offset size declared in the trailer.
    offsets.forEach { out.write(it) }
    // The trailer holds six unused bytes, a one-byte offset size and a one-byte object reference
    // size. Then come the object count, top object index 0 and the offset table position, each as
    // an eight-byte big-endian number.
    out.write(ByteArray(6))
    out.write(1); out.write(1)
    fun long(v: Long) = (7 downTo 0).forEach { out.write((v shr (it * 8)).toInt() and 0xFF) }
    long(objects.size.toLong()); long(0); long(tableOffset.toLong())

    val read = PlistDriver.readAnyFormat(out.toByteArray())
    assertEquals("v", read.getString("k"))
    assertEquals(5L, read.getInteger("n"))
    assertEquals(true, read.getBoolean("t"))
    // A bare header has no trailer, and the safe variant returns null instead of throwing.
    assertNull(PlistDriver.readAnyFormatSafe("bplist00".toByteArray().inputStream()))
  }
}
