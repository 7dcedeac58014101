package com.jetbrains.cidr.execution.debugger.memory

import com.jetbrains.cidr.execution.debugger.memory.Address.Companion.coercing
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AddressTest {
  @Test
  fun addressesAreUnsignedAndPrintedInHex() {
    val high = Address.parseHexString("0xffffffff00000000")
    assertTrue(high > Address.parseHexString("7fffffffffffffff"))
    assertEquals("0xffffffff00000010", (high + 16).toString())
    assertNull(Address.parseHexStringOrNull("0xzz"))
  }

  @Test
  fun coercingArithmeticStopsAtTheEndsOfTheAddressSpace() {
    assertEquals(Address.MAX_VALUE, Address.MAX_VALUE - 1 + 5.coercing)
    assertEquals(Address.MIN_VALUE, Address.fromUnsignedLong(3) - 5.coercing)
    // Plain arithmetic wraps around.
    assertEquals(Address.fromUnsignedLong(3), Address.MAX_VALUE + 4)
  }

  @Test
  fun rangesIntersectAndSplit() {
    val range = AddressRange(Address.fromUnsignedLong(0x10), Address.fromUnsignedLong(0x2f))
    val middle = AddressRange(Address.fromUnsignedLong(0x18), Address.fromUnsignedLong(0x1f))
    assertEquals(0x20L, range.size)
    assertEquals(middle, range.intersectWith(AddressRange(Address.fromUnsignedLong(0x18), Address.fromUnsignedLong(0x1f))))
    val (head, tail) = range.splitBy(middle)
    assertEquals(AddressRange(Address.fromUnsignedLong(0x10), Address.fromUnsignedLong(0x17)), head)
    assertEquals(AddressRange(Address.fromUnsignedLong(0x20), Address.fromUnsignedLong(0x2f)), tail)
    assertTrue(range.intersectWith(AddressRange(Address.fromUnsignedLong(0x30), Address.MAX_VALUE)).isEmpty())
  }
}
