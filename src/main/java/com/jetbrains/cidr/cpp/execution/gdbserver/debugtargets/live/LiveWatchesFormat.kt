/*
 * Turns watched numeric values into display text. DEFAULT keeps the value's own text, while HEX
 * and BINARY add a prefix and pad with zeros to the value's byte width. titleKey holds the message
 * key for each option's title.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import java.math.BigInteger

enum class LiveWatchesFormat {
  DEFAULT {
    override val titleKey = "livewatches.format.default"

    override fun format(number: NumberStringValue, bytes: Int): String = number.text
  },

  HEX {
    override val titleKey = "livewatches.format.hex"

    // Uses two digits per byte. Example: 255 with bytes=4 gives "0x000000FF".
    override fun format(number: NumberStringValue, bytes: Int): String = format(number, "0x", 16, bytes * 2)
  },

  BINARY {
    override val titleKey = "livewatches.format.binary"

    // Uses eight digits per byte. Example: 5 with bytes=1 gives "0b00000101".
    override fun format(number: NumberStringValue, bytes: Int): String = format(number, "0b", 2, bytes * 8)
  };

  abstract val titleKey: String

  internal abstract fun format(number: NumberStringValue, bytes: Int): String

  protected fun format(number: NumberStringValue, prefix: String, radix: Int, digits: Int): String {
    // Non-finite values are returned as their text, with no prefix or padding.
    if (!number.isFinite()) return number.text
    val n = number.number
    val text = if (n is BigInteger) n.toString(radix)
    else n.toLong().toULong().toString(radix)
    // Uppercasing only changes hex letters, since the prefix is added afterwards.
    return prefix + text.padStart(digits, '0').uppercase()
  }
}
