/*
 * Turns a suspending producer into a pull-based ReadableByteChannel. Each read() installs the
 * caller's buffer as the current target and resumes the parked producer continuation. The emit
 * overloads write into that target through requireBuffer, which parks the producer again once the
 * target is full, handing control back to read(). Values that straddle two reads are staged in a
 * scratch buffer and split by copy.
 */
package com.jetbrains.cidr.lang.hmap

import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ClosedChannelException
import java.nio.channels.ReadableByteChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

private class ChannelScopeBuilder(private val byteOrder: ByteOrder) :
  ChannelScope(), ReadableByteChannel, Iterator<Continuation<Unit>>, Continuation<Unit> {

  /**
   * Counts bytes written across all reads; while it is zero, requireBuffer does not suspend.
   */
  override var totalBytesEmitted = 0L
    private set
  private var currentBuffer: ByteBuffer? = null
  private var intermediateBuffer: ByteBuffer? = null

  @Volatile
  private var open: Boolean = true

  internal var onNextBufferContinuation: Continuation<Unit>? = null

  override val context: CoroutineContext
    get() = EmptyCoroutineContext

  override fun resumeWith(result: Result<Unit>) {
    result.getOrThrow()
  }

  override fun hasNext(): Boolean = onNextBufferContinuation != null

  /**
   * Clears the stored continuation as it hands it out, so it is resumed at most once.
   */
  override fun next(): Continuation<Unit> {
    val continuation = onNextBufferContinuation
    if (continuation != null) {
      onNextBufferContinuation = null
      return continuation
    }
    throw NoSuchElementException()
  }

  /**
   * One reused 8-byte buffer, the width of the widest primitive, in the channel's byte order so
   * staged values encode like direct writes.
   */
  private fun intermediateBuffer(): ByteBuffer {
    val intermediateBuffer = intermediateBuffer
    if (intermediateBuffer != null) {
      intermediateBuffer.clear()
      return intermediateBuffer
    }
    return ByteBuffer.allocate(8).order(byteOrder).also {
      this.intermediateBuffer = it
    }
  }

  /**
   * If the target is full before any byte was emitted, this throws BufferOverflowException instead
   * of suspending.
   */
  internal suspend fun requireBuffer(maySuspend: Boolean = totalBytesEmitted != 0L): ByteBuffer {
    checkNotNull(currentBuffer).let {
      if (it.remaining() > 0) {
        return it
      }
    }
    if (maySuspend) {
      // Park until the next read() hands in a fresh target buffer
      suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
        onNextBufferContinuation = continuation
        COROUTINE_SUSPENDED
      }
      checkNotNull(currentBuffer).let {
        if (it.remaining() > 0) {
          return it
        }
      }
    }
    throw BufferOverflowException()
  }

  /**
   * Narrows src's limit to the target's room on each pass; e.g. 4 staged bytes with 3 free: 3 go
   * now, and after a suspension 1 goes to the next target with the limit back at srcLimit.
   */
  internal suspend tailrec fun copy(
    src: ByteBuffer,
    currentTarget: ByteBuffer,
    srcLimit: Int = src.limit()
  ) {
    src.limit(minOf(src.position() + currentTarget.remaining(), srcLimit))
    totalBytesEmitted += src.remaining().also { currentTarget.put(src) }

    if (src.position() >= srcLimit)
      return

    assert(!currentTarget.hasRemaining())

    copy(src, requireBuffer(), srcLimit)
  }

  private suspend inline fun emit(bytes: Int, emitter: (ByteBuffer) -> Unit) {
    val buffer = requireBuffer()
    // Otherwise the value is encoded into scratch and split, and copy does the counting.
    if (buffer.remaining() >= bytes) {
      emitter(buffer)
      totalBytesEmitted += bytes
    } else {
      val intermediate = intermediateBuffer()
      emitter(intermediate)
      intermediate.flip()
      copy(intermediate, buffer)
    }
  }

  override suspend fun emit(value: Byte) {
    emit(1) { it.put(value) }
  }

  override suspend fun emit(value: Char) {
    emit(2) { it.putChar(value) }
  }

  override suspend fun emit(value: Short) {
    emit(2) { it.putShort(value) }
  }

  override suspend fun emit(value: Int) {
    emit(4) { it.putInt(value) }
  }

  override suspend fun emit(value: Float) {
    emit(4) { it.putFloat(value) }
  }

  override suspend fun emit(value: Long) {
    emit(8) { it.putLong(value) }
  }

  override suspend fun emit(value: Double) {
    emit(8) { it.putDouble(value) }
  }

  override suspend fun emit(value: ByteBuffer) {
    // An empty buffer emits nothing and never suspends.
    if (value.hasRemaining()) {
      copy(value, requireBuffer())
    }
  }

  override fun isOpen() = open

  @Synchronized
  override fun close() {
    open = false
    intermediateBuffer = null
    // With no pending continuation hasNext is false, so the producer is not resumed again.
    onNextBufferContinuation = null
  }

  @Synchronized
  override fun read(dst: ByteBuffer): Int {
    if (!open) throw ClosedChannelException()

    if (!hasNext()) {
      return -1
    }

    val originalOrder = dst.order()
    // The target takes the channel's byte order only during the resume; finally restores the
    // caller's order and clears currentBuffer, so an emit outside a read fails.
    currentBuffer = dst.order(byteOrder)
    try {
      val offset = dst.position()
      next().resume(Unit)
      // A resume that wrote nothing is reported as end of stream.
      return when (val bytes = dst.position() - offset) {
        0 -> {
          assert(!hasNext()) { "Byte channel suspended without emitting data." }
          // Indicates terminal condition
          -1
        }
        else -> bytes
      }
    } finally {
      currentBuffer = null
      dst.order(originalOrder)
    }
  }
}
