/*
 * Exposes a suspending emitter as a ReadableByteChannel: each read lends the caller's buffer to
 * the parked emitter and resumes it, and the emitter writes values in the configured byte order
 * until the buffer is full and it parks again in requireBuffer. A value that does not fit whole is
 * staged in an eight-byte scratch buffer and split across reads by copy. The class also serves as
 * the Iterator over its single parked continuation and as a Continuation whose resumeWith rethrows
 * failures. close resumes a parked emitter with AsynchronousCloseException.
 */
package com.jetbrains.cidr.lang.hmap

import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ClosedChannelException
import java.nio.channels.ReadableByteChannel
import java.util.NoSuchElementException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ChannelScopeBuilder(private val byteOrder: ByteOrder) : ChannelScope(null),
                                                                       ReadableByteChannel, Iterator<Continuation<Unit>>, Continuation<Unit> {
  /**
   * Drives a suspending emitter: each [read] resumes the suspended emitter, which writes into the
   * destination buffer until the buffer is full and the emitter suspends again.
   * */

  @Volatile
  private var open = true

  /**
   * Counts every byte placed into any destination across all reads; requireBuffer treats zero as
   * nothing emitted yet, so a full buffer before the first byte throws BufferOverflowException
   * instead of suspending.
   */
  override var totalBytesEmitted: Long = 0
    private set

  /**
   * Non-null only while read runs; any emit outside a read fails with ClosedChannelException
   * through currentBuffer().
   */
  private var currentBuffer: ByteBuffer? = null

  private var intermediateBuffer: ByteBuffer? = null

  /**
   * The emitter parked in requireBuffer, waiting for the next read to supply a buffer.
   */
  internal var onNextBufferContinuation: Continuation<Unit>? = null

  /**
   * Checks if there is a suspended coroutine which is waiting for a buffer.
   * */
  override fun hasNext(): Boolean = onNextBufferContinuation != null

  /**
   * Clears the slot while handing it out, so the same continuation can never be resumed twice.
   */
  override fun next(): Continuation<Unit> {
    val continuation = onNextBufferContinuation ?: throw NoSuchElementException()
    onNextBufferContinuation = null
    return continuation
  }

  private fun currentBuffer(): ByteBuffer = currentBuffer ?: throw ClosedChannelException()

  private fun intermediateBuffer(): ByteBuffer {
    val initialized = intermediateBuffer
    if (initialized != null) {
      initialized.clear()
      return initialized
    }

    // Eight bytes holds the widest emitted primitive, Long or Double; the buffer is created once
    // and reused after clear().
    return ByteBuffer.allocate(java.lang.Long.BYTES).order(byteOrder).also { intermediateBuffer = it }
  }

  private suspend fun requireBuffer(): ByteBuffer {
    val it = currentBuffer()
    if (it.remaining() > 0) {
      return it
    }
    else {
      if (totalBytesEmitted != 0L) {
        // Parks the emitter; the current read then returns, and the next read installs a new
        // destination and resumes here.
        suspendCoroutineUninterceptedOrReturn<Unit> { c: Continuation<Unit> ->
          onNextBufferContinuation = c
          COROUTINE_SUSPENDED
        }

        // Re-read because read replaced the buffer; a new destination with no room left ends in
        // BufferOverflowException.
        val it2 = currentBuffer()
        if (it2.remaining() > 0) {
          return it2
        }
      }

      throw BufferOverflowException()
    }
  }

  /**
   * Writes src in chunks no larger than each target's free space, suspending for a new buffer
   * between chunks. Example: an Int with 3 bytes free gets limit 3, emits 3 bytes, suspends, then
   * the next buffer gets the last byte.
   */
  private suspend fun copy(src: ByteBuffer, currentTarget: ByteBuffer, srcLimit: Int = src.limit()) {
    var target = currentTarget

    do {
      // Narrowing the limit keeps put from overflowing target; the final chunk always restores it
      // to srcLimit.
      src.limit(Math.min(src.position() + target.remaining(), srcLimit))
      totalBytesEmitted += src.remaining()
      target.put(src)

      if (src.position() >= srcLimit) {
        /* every byte is emitted */
        return
      }

      assert(!target.hasRemaining())
      target = requireBuffer()
    } while (true)
  }

  override suspend fun emit(value: Byte) {
    val buffer = requireBuffer()
    // Fast path: the whole value fits, so no staging or splitting is needed.
    if (buffer.remaining() >= Byte.SIZE_BYTES) {
      buffer.put(value)
      totalBytesEmitted += Byte.SIZE_BYTES
    }
    else {
      // Slow path: encode into the scratch buffer in byteOrder, then let copy split it across
      // buffers.
      val intermediate = intermediateBuffer()
      intermediate.put(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Char) {
    val buffer = requireBuffer()
    if (buffer.remaining() >= Char.SIZE_BYTES) {
      buffer.putChar(value)
      totalBytesEmitted += Char.SIZE_BYTES
    }
    else {
      val intermediate = intermediateBuffer()
      intermediate.putChar(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Short) {
    val buffer = requireBuffer()
    if (buffer.remaining() >= Short.SIZE_BYTES) {
      buffer.putShort(value)
      totalBytesEmitted += Short.SIZE_BYTES
    }
    else {
      val intermediate = intermediateBuffer()
      intermediate.putShort(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Int) {
    val buffer = requireBuffer()
    if (buffer.remaining() >= Int.SIZE_BYTES) {
      buffer.putInt(value)
      totalBytesEmitted += Int.SIZE_BYTES
    }
    else {
      val intermediate = intermediateBuffer()
      intermediate.putInt(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Float) {
    val buffer = requireBuffer()
    if (buffer.remaining() >= java.lang.Float.BYTES) {
      buffer.putFloat(value)
      totalBytesEmitted += java.lang.Float.BYTES
    }
    else {
      val intermediate = intermediateBuffer()
      intermediate.putFloat(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Long) {
    val buffer = requireBuffer()
    if (buffer.remaining() >= java.lang.Long.BYTES) {
      buffer.putLong(value)
      totalBytesEmitted += java.lang.Long.BYTES
    }
    else {
      val intermediate = intermediateBuffer()
      intermediate.putLong(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Double) {
    val buffer = requireBuffer()
    if (buffer.remaining() >= java.lang.Double.BYTES) {
      buffer.putDouble(value)
      totalBytesEmitted += java.lang.Double.BYTES
    }
    else {
      val intermediate = intermediateBuffer()
      intermediate.putDouble(value)
      intermediate.flip()

      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: ByteBuffer) {
    // Returns before requireBuffer, so an empty buffer never suspends or throws; otherwise value
    // ends with its position at its original limit.
    if (!value.hasRemaining()) {
      return
    }

    val buffer = requireBuffer()
    copy(value, buffer)
  }

  override fun isOpen(): Boolean = open

  @Synchronized
  override fun close() {
    open = false
    try {
      if (hasNext()) {
        // The emitter gets this exception at its suspension point; if it lets it escape,
        // resumeWith rethrows it here and it is swallowed, while any other throwable propagates.
        val e = AsynchronousCloseException()
        try {
          val continuation = next()
          continuation.resumeWithException(e)
        }
        catch (t: Throwable) {
          if (t !== e) {
            throw t
          }
        }
      }
    }
    finally {
      // Cleared even if resuming throws, so a closed builder keeps no continuation or scratch
      // buffer.
      intermediateBuffer = null
      onNextBufferContinuation = null
    }
  }

  @Synchronized
  override fun read(dst: ByteBuffer): Int {
    if (!open) {
      throw ClosedChannelException()
    }

    // Returns -1 (end of stream) when no emitter is parked.
    if (!hasNext()) return -1

    val originalOrder = dst.order()
    // Switching dst to byteOrder makes putInt and the like encode in the builder's order; finally
    // restores the caller's order.
    currentBuffer = dst.order(byteOrder)
    try {

      val offset = dst.position()
      val continuation = next()
      continuation.resume(Unit)
      val bytes = dst.position() - offset

      // Zero bytes means the emitter ran to completion without writing, so there is nothing left
      // to read.
      if (bytes == 0) {
        assert(!hasNext()) { "Byte channel suspended without emitting data." }
        return -1
      }

      return bytes
    }
    finally {
      currentBuffer = null
      dst.order(originalOrder)
    }
  }

  override val context: CoroutineContext
    get() = EmptyCoroutineContext

  override fun resumeWith(result: Result<Unit>) {
    // Rethrows a failed result so the error escapes through the resume call that delivered it.
    result.getOrThrow()
    /* only a failure of the emitting coroutine is propagated */
  }
}
