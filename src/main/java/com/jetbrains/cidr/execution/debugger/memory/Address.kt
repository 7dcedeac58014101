package com.jetbrains.cidr.execution.debugger.memory

/**
 * An address in the debuggee's memory: an unsigned 64-bit value, kept in the bits of a [Long].
 * Plain arithmetic wraps around like the machine does; arithmetic with a [Coercing] offset stops at
 * [MIN_VALUE] and [MAX_VALUE] instead.
 */
class Address private constructor(@get:JvmName("unsignedLongValue") val unsignedLongValue: Long) : Comparable<Address> {

  operator fun plus(offset: Long): Address = Address(unsignedLongValue + offset)

  operator fun plus(offset: Int): Address = plus(offset.toLong())

  operator fun minus(offset: Long): Address = Address(unsignedLongValue - offset)

  operator fun minus(offset: Int): Address = minus(offset.toLong())

  /**
   * The distance in bytes from [other] to this address.
   */
  operator fun minus(other: Address): Long = unsignedLongValue - other.unsignedLongValue

  /** The addresses from this one up to, not including, [other]. */
  operator fun rangeUntil(other: Address): AddressRange = AddressRange(this, other - 1)

  operator fun plus(offset: Coercing): Address {
    if (offset.bytes < 0) return minus(Coercing(-offset.bytes))
    val sum = unsignedLongValue + offset.bytes
    return if (java.lang.Long.compareUnsigned(sum, unsignedLongValue) < 0) MAX_VALUE else Address(sum)
  }

  operator fun minus(offset: Coercing): Address {
    if (offset.bytes < 0) return plus(Coercing(-offset.bytes))
    val difference = unsignedLongValue - offset.bytes
    return if (java.lang.Long.compareUnsigned(difference, unsignedLongValue) > 0) MIN_VALUE else Address(difference)
  }

  override fun compareTo(other: Address): Int = java.lang.Long.compareUnsigned(unsignedLongValue, other.unsignedLongValue)

  override fun equals(other: Any?): Boolean = other is Address && other.unsignedLongValue == unsignedLongValue

  override fun hashCode(): Int = unsignedLongValue.hashCode()

  /**
   * Hexadecimal with the `0x` prefix, the form debuggers accept in commands.
   */
  override fun toString(): String = "0x" + java.lang.Long.toHexString(unsignedLongValue)

  /**
   * A byte offset that coerces the result of address arithmetic into the address space.
   */
  class Coercing(val bytes: Long)

  /** Whether this is the zero address. */
  val isNull: Boolean get() = unsignedLongValue == 0L

  companion object {
    @JvmField
    val NULL: Address = Address(0L)

    @JvmField
    val MIN_VALUE: Address = NULL

    @JvmField
    val MAX_VALUE: Address = Address(-1L)

    @JvmStatic
    fun fromUnsignedLong(value: Long): Address = if (value == 0L) NULL else Address(value)

    /**
     * Parses hexadecimal digits with or without the `0x` prefix.
     * @throws NumberFormatException if [text] is no such number
     */
    @JvmStatic
    fun parseHexString(text: String): Address {
      val digits = text.trim().let { if (it.startsWith("0x") || it.startsWith("0X")) it.substring(2) else it }
      return fromUnsignedLong(java.lang.Long.parseUnsignedLong(digits, 16))
    }

    @JvmStatic
    fun parseHexStringOrNull(text: String?): Address? =
      if (text == null) null else try { parseHexString(text) } catch (e: NumberFormatException) { null }

    val Number.coercing: Coercing
      get() = Coercing(toLong())
  }
}
