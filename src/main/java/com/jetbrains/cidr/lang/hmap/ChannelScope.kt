package com.jetbrains.cidr.lang.hmap

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ReadableByteChannel
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * Receiver of a suspending emitter that writes values into a byte channel; [totalBytesEmitted]
 * counts the bytes written so far. [parent] is the scope this one was opened in, if any.
 */
abstract class ChannelScope(val parent: ChannelScope? = null) {
  abstract val totalBytesEmitted: Long

  abstract suspend fun emit(value: Byte)

  abstract suspend fun emit(value: Char)

  abstract suspend fun emit(value: Short)

  abstract suspend fun emit(value: Int)

  abstract suspend fun emit(value: Float)

  abstract suspend fun emit(value: Long)

  abstract suspend fun emit(value: Double)

  abstract suspend fun emit(value: ByteBuffer)
}

/**
 * A channel whose bytes [emitter] produces while they are read: each read runs the emitter until
 * the reader's buffer is full or the emitter is done.
 */
internal fun byteChannel(byteOrder: ByteOrder, emitter: suspend ChannelScope.() -> Unit): ReadableByteChannel {
  val builder = ChannelScopeBuilder(byteOrder)
  builder.onNextBufferContinuation = emitter.createCoroutineUnintercepted(builder, builder)
  return builder
}
