/*
 * Checks the byteChannel builder: values emitted in its block are served as bytes through reads
 * into a small buffer, in the byte order given, and a closed channel rejects reads.
 */
package com.jetbrains.cidr.lang.hmap

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ClosedChannelException

class ChannelScopeBuilderTest {
  @Test
  fun valuesSplitAcrossReadsArriveInOrderInTheChannelsByteOrder() {
    // The value stays -1 unless the block runs to its end, so the assertion below shows that the
    // block completed.
    var emitted = -1L
    // The block emits 1 + 2 + 8 + 3 bytes; little-endian order turns 0x0302 into 02 03 and the
    // long into 04 through 0B, giving the bytes 1 to 14 in order.
    val channel = byteChannel(ByteOrder.LITTLE_ENDIAN) {
      emit(1.toByte())
      emit(0x0302.toShort())
      emit(0x0B0A090807060504L)
      emit(ByteBuffer.wrap(byteArrayOf(12, 13, 14)))
      emitted = totalBytesEmitted
    }
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteBuffer.allocate(4)
    val sizes = mutableListOf<Int>()
    while (true) {
      buffer.clear()
      val n = channel.read(buffer)
      // A negative count marks the end, after all bytes have been read.
      if (n < 0) break
      sizes += n
      out.write(buffer.array(), 0, n)
    }
    assertArrayEquals(ByteArray(14) { (it + 1).toByte() }, out.toByteArray())
    // The 4-byte buffer splits the 14 bytes as 4, 4, 4, 2, so a value such as the long spans two
    // reads.
    assertEquals(listOf(4, 4, 4, 2), sizes)
    assertEquals(14L, emitted)
    // The channel's byte order is not applied to the caller's buffer, which keeps the default
    // big-endian order.
    assertEquals(ByteOrder.BIG_ENDIAN, buffer.order())
  }

  @Test
  fun closedChannelRefusesReads() {
    val channel = byteChannel(ByteOrder.BIG_ENDIAN) { emit(1) }
    channel.close()
    assertThrows(ClosedChannelException::class.java) { channel.read(ByteBuffer.allocate(4)) }
  }
}
