/*
 * Checks that parseNumber picks a Double, a Long or a BigInteger from the text, and gives NaN for
 * text that is not a number. It also checks that HEX and BINARY pad to the byte count given, while
 * DEFAULT and values that are not numbers keep their display text.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigInteger

class LiveWatchesFormatTest {
  @Test
  fun parsesWatchValueText() {
    assertEquals(1000.0, parseNumber("1e3"))
    assertEquals(42L, parseNumber("42"))
    assertEquals(BigInteger("18446744073709551615"), parseNumber("18446744073709551615"))
    assertEquals(Double.NaN, parseNumber("abc"))
  }

  @Test
  fun formatsWithPaddingPerByte() {
    // The first argument is the display text and the second is the numeric text. Two bytes pad 255
    // to four hex digits, 0x00FF.
    val value = NumberStringValue("255 '\\377'", "255")
    assertEquals("255 '\\377'", LiveWatchesFormat.DEFAULT.format(value, 2))
    assertEquals("0x00FF", LiveWatchesFormat.HEX.format(value, 2))
    // One byte pads 5 to eight binary digits, 0b00000101.
    assertEquals("0b00000101", LiveWatchesFormat.BINARY.format(NumberStringValue("5", "5"), 1))
  }

  @Test
  fun nonFiniteValueKeepsItsText() {
    val value = NumberStringValue("<error>", "not a number")
    assertEquals("<error>", LiveWatchesFormat.HEX.format(value, 4))
  }
}
