@file:JvmName("AddressUtil")
package com.jetbrains.cidr.execution.debugger.memory

const val DEFAULT_RANGE_BYTES_AFTER = 512L
const val DEFAULT_RANGE_BYTES_GROWTH = 256L

/**
 * Returns memory range starting at [address] and spanning [DEFAULT_RANGE_BYTES_AFTER] bytes,
 * plus [DEFAULT_RANGE_BYTES_GROWTH] more bytes after it if [grow] is set.
 * The end address is coerced to the valid address space.
 */
fun rangeForAddress0(address: Address, grow: Boolean = false): AddressRange {
  // Subtracting one turns the byte count into an inclusive end offset, e.g. 512 + 256 - 1 = 767
  // bytes past address when grow is set.
  val length = DEFAULT_RANGE_BYTES_AFTER + (if (grow) DEFAULT_RANGE_BYTES_GROWTH else 0L) - 1
  return address.rangeTo(endInclusive = address + with(Address) { length.coercing })
}

/**
 * Returns a range from the start of the first interval to the end of the last interval in this collection.
 * @throws NoSuchElementException If collection is empty.
 */
fun List<Interval>.boundSpan(): AddressRange = first().range.start..last().range.endInclusive

fun <I : Interval> Iterable<I>.filterSubRange(range: AddressRange): List<I> =
  ((this as? List<I>) ?: toList()).filterSubRange(range)

fun <I : Interval> List<I>.filterSubRange(range: AddressRange): List<I> {
  // Returning early on no overlap skips the index searches below.
  if (isEmpty() || !range.intersects(this.boundSpan())) return emptyList()

  // From the first interval starting at or after `start`
  // to the last interval ending at or before `end`
  val (start, end) = range
  // Assumes intervals are sorted by address; the span can come out empty or inverted if they are
  // not.
  var i = indexOfFirst { start <= it.range.start }
  if (i == -1) return emptyList()
  var j = indexOfLast { it.range.endInclusive <= end }
  if (j < i) return emptyList()
  // subList's end index is exclusive, hence j + 1.
  return subList(i, j + 1) // exclusive toIndex
}

/**
 * Maps each element of the Iterable using the given [transform] function.
 *
 * @param transform the function to apply to each element
 * @return a lazy iterable of the transformed elements, computed on iteration
 */
fun <T, R> Iterable<T>.mapLazy(transform: (T) -> R): Iterable<R> {
  return asSequence().map(transform).asIterable()
}

/**
 * Maps each element of the Iterable to an iterable using the given [transform] function
 * and returns the results as a flat Iterable.
 *
 * @param transform the function to apply to each element
 * @return a lazy iterable of all elements produced from this Iterable, computed on iteration
 */
fun <T, R> Iterable<T>.flatMapLazy(transform: (T) -> Iterable<R>): Iterable<R> {
  return asSequence().flatMap { transform(it).asSequence() }.asIterable()
}

fun <C : ClosedRange<*>> C.checkNotEmpty(): C {
  check(!isEmpty()) { "Range must not be empty" }
  return this
}

fun <C : ClosedRange<*>> C.checkNotEmpty(lazyMessage: () -> Any): C {
  check(!isEmpty(), lazyMessage)
  return this
}

fun <C : ClosedRange<*>> C.requireNotEmpty(): C {
  require(!isEmpty()) { "Range must not be empty" }
  return this
}

fun <C : ClosedRange<*>> C.requireNotEmpty(lazyMessage: () -> Any): C {
  require(!isEmpty(), lazyMessage)
  return this
}

fun <I : Interval> I.checkInRange(range: AddressRange): I {
  check(range.contains(this.range)) { "Range $this spans beyond the allowed $range" }
  return this
}

fun <I : Interval> I.checkInRange(range: AddressRange, lazyMessage: () -> Any): I {
  check(range.contains(this.range), lazyMessage)
  return this
}

fun AddressRange.checkInRange(range: AddressRange): AddressRange {
  check(range.contains(this)) { "Range $this spans beyond the allowed $range" }
  return this
}

fun AddressRange.checkInRange(range: AddressRange, lazyMessage: () -> Any): AddressRange {
  check(range.contains(this), lazyMessage)
  return this
}

fun Address.requireInRange(range: AddressRange): Address {
  require(range.contains(this)) { "Address $this must be within $range" }
  return this
}

fun Address.requireInRange(range: AddressRange, lazyMessage: () -> Any): Address {
  require(range.contains(this), lazyMessage)
  return this
}

fun AddressRange.requireInRange(range: AddressRange): AddressRange {
  require(range.contains(this)) { "Range $this must be within $range" }
  return this
}

fun AddressRange.requireInRange(range: AddressRange, lazyMessage: () -> Any): AddressRange {
  require(range.contains(this), lazyMessage)
  return this
}

fun <T : ClosedRange<*>> T.nonEmptyOrNull(): T? {
  return if (isEmpty()) null else this
}

/**
 * Unlike endExclusive, the step past endInclusive is coerced into the valid address space.
 */
val AddressRange.endCoerced: Address
  get() = endInclusive + with(Address) { 1.coercing }

val AddressRange.endExclusive: Address
  get() = endInclusive + 1

fun AddressRange.grow(boundary: Long): AddressRange {
  // Widens both ends outward to multiples of boundary, e.g. 0x13..0x27 with boundary 16 becomes
  // 0x10..0x2F.
  return start.roundDown(boundary).rangeToExclusive(
    endExclusive = endExclusive.roundUp(boundary)
  )
}

/**
 * Splits this range into consecutive sub-ranges, each ending at the next address
 * aligned with [boundary], or at the end of this range.
 * An empty range produces an empty sequence.
 */
fun AddressRange.slice(boundary: Long): Sequence<AddressRange> = sequence {
  if (isEmpty()) return@sequence
  var start = this@slice.start
  while (true) {
    // Each piece ends just before the next multiple of boundary or at this range's end, whichever
    // is lower; a start that is already aligned yields a whole block.
    val end = (start.roundDown(boundary) + (boundary - 1)).coerceAtMost(endInclusive)
    yield(start..end)
    // Stopping on equality before computing end + 1 keeps the next start from going past
    // endInclusive when that end is the top of the address space.
    if (end == endInclusive) break
    start = end + 1
  }
}

/**
 * Considers `this` value to be a range start, returns an [offsetBytes]-bytes range.
 * A negative [offsetBytes] gives a range ending right before `this`.
 * Inclusive range is created if [offsetBytes] is 1.
 */
@JvmName("addressToRange")
fun Address.toRange(offsetBytes: Long): AddressRange {
  return when {
    // Handled apart from the general branch so a one-byte range is built directly as this..this.
    offsetBytes == 1L -> this..this
    offsetBytes > 0L -> this.rangeToExclusive(endExclusive = this + offsetBytes)
    // For a negative count the range runs from this + offsetBytes up to just before this, e.g. -4
    // from 0x100 gives 0xFC..0xFF.
    offsetBytes < 0L -> (this + offsetBytes).rangeToExclusive(endExclusive = this)
    else -> AddressRange.EMPTY
  }
}

/**
 * Considers `this` value to be a range start, returns a [bytes]-bytes range.
 * Inclusive range is created if [bytes] is 1.
 */
fun Address.toRange(bytes: Number): AddressRange {
  return this.toRange(bytes.toLong())
}

fun Address.toAlignedBlockRange(blockSize: Int): AddressRange {
  // The assert states that the aligned block holds exactly blockSize bytes.
  return roundDown(blockSize).toRange(blockSize).also {
    assert(it.size == blockSize)
  }
}

fun Address.roundUp(n: Number) = Address.fromUnsignedLong(unsignedLongValue.roundUp(n))

fun Address.roundDown(n: Number) = Address.fromUnsignedLong(unsignedLongValue.roundDown(n))

fun Address.reminder(n: Number) = unsignedLongValue.positiveReminder(n)

/**
 * Rounds up by rounding down this + n - 1, e.g. 13 with n = 8 gives 20 rounded down to 16; a value
 * already on a multiple stays put, 16 gives 23 and then 16.
 */
fun Long.roundUp(n: Number) = (this + n.toLong() - 1).roundDown(n)

fun Long.roundDown(n: Number): Long {
  return this - positiveReminder(n.toLong())
}

/**
 * Kotlin's % keeps the sign of the dividend, so -3 % 8 is -3; adding n maps it to 5, which keeps
 * roundDown moving toward negative infinity for negative values.
 */
private fun Long.positiveReminder(n: Number): Long {
  val y = n.toLong()
  val reminder = this % y
  return if (reminder < 0) reminder + y else reminder
}

@JvmName("addressRangeInclusive")
operator fun Address.rangeTo(endInclusive: Address) = AddressRange(this, endInclusive)

@JvmName("addressRangeExclusive")
fun Address.rangeToExclusive(endExclusive: Address) = this.rangeTo(endInclusive = endExclusive - 1)

/**
 * Returns [AddressRange.EMPTY] when [endExclusive] is at or below [Address.MIN_VALUE],
 * instead of a negative-size range.
 */
infix fun Address.until(endExclusive: Address): AddressRange {
  return when {
    // Guards against endExclusive - 1 dropping below the lowest address, which would give a range
    // with negative size.
    endExclusive <= Address.MIN_VALUE -> AddressRange.EMPTY
    else -> this.rangeToExclusive(endExclusive)
  }
}
