package com.jetbrains.cidr.lang.hmap

import com.intellij.openapi.util.io.ByteSequence
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.nio.channels.SeekableByteChannel

/**
 * The 24-byte header of a header map file: magic "hmap", version 1, a reserved short, then the
 * strings offset, entry count, bucket count and longest value length, all 32-bit.
 */
internal class Header(val numEntries: Int, val numBuckets: Int, val maxValueLength: Int) {
  val bucketsBytes: Int
    get() = numBuckets * BUCKET_BYTES

  /** Strings follow the header and the bucket table. */
  val stringsOffset: Long
    get() = HEADER_BYTES + bucketsBytes.toLong()

  context(scope: ChannelScope)
  suspend fun emit() {
    scope.emit(MAGIC)
    scope.emit(VERSION)
    scope.emit(RESERVED)
    scope.emit(stringsOffset.toIntExact())
    scope.emit(numEntries)
    scope.emit(numBuckets)
    scope.emit(maxValueLength)
  }

  companion object {
    const val HEADER_BYTES: Int = 24
    const val BUCKET_BYTES: Int = 12
    const val MAGIC: Int = ('h'.code shl 24) or ('m'.code shl 16) or ('a'.code shl 8) or 'p'.code
    const val VERSION: Short = 1
    const val RESERVED: Short = 0

    /**
     * Reads the header trying each byte order until the magic and version match; the buffer is
     * left in the matching order. Null when no order matches or a count is negative.
     */
    fun parseNextSniffingByteOrder(buffer: ByteBuffer, orders: Array<ByteOrder>): Header? {
      val start = buffer.position()
      for (order in orders) {
        buffer.order(order).position(start)
        if (buffer.remaining() < HEADER_BYTES) return null
        if (buffer.int != MAGIC || buffer.short != VERSION) continue
        buffer.short // reserved
        buffer.int // strings offset: recomputed from the bucket count
        val numEntries = buffer.int
        val numBuckets = buffer.int
        val maxValueLength = buffer.int
        if (numEntries < 0 || numBuckets < 0) return null
        return Header(numEntries, numBuckets, maxValueLength)
      }
      return null
    }
  }
}

/**
 * One slot of the bucket table: string pool offsets of the key and of the value's prefix and
 * suffix. A key offset of 0 marks an empty slot.
 */
internal data class Bucket(val key: Int, val prefix: Int, val suffix: Int) {
  context(scope: ChannelScope)
  suspend fun emit() {
    scope.emit(key)
    scope.emit(prefix)
    scope.emit(suffix)
  }

  companion object {
    val empty: Bucket = Bucket(0, 0, 0)

    fun parseNext(buffer: IntBuffer): Bucket = Bucket(buffer.get(), buffer.get(), buffer.get())
  }
}

/** Reads up to [count] bytes from the current position; the result is ready to read. */
internal fun SeekableByteChannel.read(count: Int): ByteBuffer {
  val buffer = ByteBuffer.allocate(count)
  while (buffer.hasRemaining() && read(buffer) > 0) {
    // keep reading until full or at the end
  }
  buffer.flip()
  return buffer
}

internal fun Long.toIntExact(): Int = Math.toIntExact(this)

internal fun Int.asUnsigned(): Long = toLong() and 0xFFFFFFFFL

internal fun Byte.asUnsigned(): Int = toInt() and 0xFF

/** The smallest power of two not below [value], e.g. 5 gives 8 and 2 gives 2. */
internal fun coerceNextPowerOfTwo(value: Int): Int {
  var result = 1
  while (result < value) result = result shl 1
  return result
}

/** The bytes between the buffer's position and limit, leaving the buffer as it is. */
internal fun ByteBuffer.asSequence(): ByteSequence {
  val copy = duplicate()
  val bytes = ByteArray(copy.remaining())
  copy.get(bytes)
  return ByteSequence(bytes)
}
