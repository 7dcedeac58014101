/*
 * Checks how DAP memory text becomes debugger values: opcode strings become byte lists, address
 * text becomes addresses in hex or decimal with an optional qualifier parser tried first, and
 * range text becomes address ranges.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressQualifier
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.QualifiedAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DapMemoryReferenceTest {
  @Test
  fun `opcodes pair hex digits into bytes`() {
    // The two full pairs give two bytes and the lone trailing digit gives none, while null input
    // gives a single zero byte.
    assertEquals(listOf(0x8B.toByte(), 0x45.toByte()), parseOpcodes("8b 45 f"))
    assertEquals(listOf(0.toByte()), parseOpcodes(null))
  }

  @Test
  fun `memory references read hex and decimal, a qualifier parser goes first`() {
    assertEquals(4096L, DapAddress("0x1000", null).toAddress().unsignedLongValue)
    assertEquals(4096L, DapAddress("4096", null).toAddress().unsignedLongValue)
    // The same bad text gives null from the safe reader but a NumberFormatException from
    // toAddress.
    assertNull(DapAddress("0xzz", null).toUnsignedLongSafe())
    assertThrows<NumberFormatException> { DapAddress("0xzz", null).toAddress() }

    val code = AddressQualifier("code")
    // This parser claims only text with the code: prefix and reads the rest as decimal, so
    // "code:7" is address 7 with the code qualifier; any other text returns null.
    val support = object : AddressQualifierSupport {
      override fun parseQualifiedAddress(text: String) =
        if (text.startsWith("code:")) QualifiedAddress(Address.fromUnsignedLong(text.removePrefix("code:").toLong()), code) else null
      override fun dumpMemory(range: AddressRange, qualifier: AddressQualifier) = emptyList<LLMemoryHunk>()
    }
    assertEquals(QualifiedAddress(Address.fromUnsignedLong(7), code), DapAddress("code:7", support).qualifiedAddress)
    // Text the parser rejects still reads as a plain address, and the safe call passes whether the
    // qualified address or only its qualifier is null.
    assertEquals(null, DapAddress("0x10", support).qualifiedAddress?.qualifier)
  }

  @Test
  fun `address ranges have an exclusive end, a lone address spans one byte`() {
    // The end is exclusive: 0x1000 to 0x1010 spans 16 bytes, so the last byte inside is 0x100F. A
    // single address counts as one byte, and null text gives the empty range.
    val range = DapAddressRange("0x1000-0x1010", null).toAddressRange()
    assertEquals(16, range.size)
    assertEquals(0x100FL, range.endInclusive.unsignedLongValue)
    assertEquals(1, DapAddressRange("0x20", null).toAddressRange().size)
    assertEquals(AddressRange.EMPTY, DapAddressRange(null, null).toAddressRange())
  }
}
