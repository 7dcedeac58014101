/*
 * Wraps a byte copy of image memory from the debugged process and exposes it through
 * CidrImageDescriptor: per-pixel addresses, per-pixel channel text, and a viewable BufferedImage.
 * All reads go through one ByteBuffer in the platform's native byte order, located by the byte
 * offsets that CidrImageShape supplies. getImage picks source channels by format, scales each
 * sample of the shape's data type into a byte, and hands the interleaved bytes to a raster.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.memory.Address

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.roundToInt

class CidrByteArrayImageDescriptor(
  override val shape: CidrImageShape,
  private val startAddress: Address,
  bytesBGR: ByteArray
) : CidrImageDescriptor {

  /**
   * Multi-byte samples are read in native byte order, so values match the host's layout only when
   * the captured bytes use that order.
   */
  private val memory = ByteBuffer.wrap(bytesBGR).order(ByteOrder.nativeOrder())

  override fun getPixelAddress(x: Int, y: Int): Address {
    // When the shape gives no offset for (x, y), this falls back to startAddress itself instead of
    // failing.
    return startAddress + (shape.getPixelOffset(x, y) ?: 0)
  }

  override fun getPixelData(x: Int, y: Int): String? {
    // An unmapped coordinate yields null rather than an empty string.
    val pixelOffset = shape.getPixelOffset(x, y) ?: return null
    val channelValues = ArrayList<String>(shape.channelsCount)
    for (chan in 0 until shape.channelsCount) {
      // Channels of one pixel are assumed contiguous, each dataType.size bytes apart; for example,
      // Float32 channel 2 sits 8 bytes after the pixel offset.
      val offset = pixelOffset + chan * shape.dataType.size
      val channelValue = when (shape.dataType) {
        CidrImageDataType.Int8 -> memory.get(offset).toString()
        CidrImageDataType.Uint8 -> memory.get(offset).toUByte().toString()
        CidrImageDataType.Int16 -> memory.getShort(offset).toString()
        CidrImageDataType.Uint16 -> memory.getShort(offset).toUShort().toString()
        CidrImageDataType.Int32 -> memory.getInt(offset).toString()
        CidrImageDataType.Float32 -> memory.getFloat(offset).toString()
        CidrImageDataType.Float64 -> memory.getDouble(offset).toString()
      }
      channelValues.add(channelValue)
    }
    return channelValues.joinToString()
  }

  override fun getImage(format: CidrImageChannelFormat?): BufferedImage {
    val channelOffsets = when (format) {
      // With no format, only channel 0 is taken, which produces a grayscale image.
      null -> intArrayOf(0)
      CidrImageChannelFormat.RGB -> intArrayOf(0, 1, 2)
      CidrImageChannelFormat.BGR -> intArrayOf(2, 1, 0)
      CidrImageChannelFormat.RGBA -> intArrayOf(0, 1, 2, 3)
      CidrImageChannelFormat.BGRA -> intArrayOf(2, 1, 0, 3)
      CidrImageChannelFormat.CHANNEL0 -> intArrayOf(0)
      CidrImageChannelFormat.CHANNEL1 -> intArrayOf(1)
      CidrImageChannelFormat.CHANNEL2 -> intArrayOf(2)
      CidrImageChannelFormat.CHANNEL3 -> intArrayOf(3)
    }
    for (i in channelOffsets.indices) {
      // Converts channel indices to byte offsets; for example, BGRA with Float32 turns 2,1,0,3
      // into 8,4,0,12.
      channelOffsets[i] *= shape.dataType.size
    }

    // Sized for pixelCount pixels, so shape.pixelOffsets must yield exactly that many entries or
    // the writes below overrun or leave trailing zeros.
    val bufferedImageBytes = ByteArray(shape.pixelCount * channelOffsets.size)
    var dst = 0

    // Every channel value is scaled into the 0..255 range of a byte image
    when (shape.dataType) {
      CidrImageDataType.Int8 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            val v = memory.get(pixel + chan).toInt()
            // Shifts the signed range up, so -128 becomes 0 and 127 becomes 255.
            bufferedImageBytes[dst++] = (v + 128).toByte()
          }
        }
      }
      CidrImageDataType.Uint8 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            bufferedImageBytes[dst++] = memory.get(pixel + chan)
          }
        }
      }
      CidrImageDataType.Int16 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            val v = memory.getShort(pixel + chan)
            // Divides by 255 and centres on 128, so -32768 maps to -0.5, which rounds to 0, and 0
            // maps to 128.
            bufferedImageBytes[dst++] = (v / 255f + 128).roundToInt().coerceIn(0, 255).toByte()
          }
        }
      }
      CidrImageDataType.Uint16 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            val v = memory.getShort(pixel + chan).toUShort()
            // 65535 / 255 gives 257, which the clamp turns into 255.
            bufferedImageBytes[dst++] = (v.toFloat() / 255f).roundToInt().coerceIn(0, 255).toByte()
          }
        }
      }
      CidrImageDataType.Int32 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            val v = memory.getInt(pixel + chan)
            // Clamping to the 16-bit signed range first reuses the Int16 scaling, so any value
            // beyond ±32767 saturates to black or white.
            val s = v.coerceIn(-0x8000, 0x7fff)
            bufferedImageBytes[dst++] = ((s / 255f) + 128).roundToInt().coerceIn(0,255).toByte()
          }
        }
      }
      CidrImageDataType.Float32 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            val v = memory.getFloat(pixel + chan)
            // Floats are treated as 0..1 intensities, so 0.5 gives 128 and anything outside the
            // range is clamped; NaN becomes black.
            bufferedImageBytes[dst++] = (if (v.isNaN()) 0 else (v * 255).roundToInt().coerceIn(0, 255)).toByte()
          }
        }
      }
      CidrImageDataType.Float64 -> {
        for (pixel in shape.pixelOffsets) {
          for (chan in channelOffsets) {
            val v = memory.getDouble(pixel + chan)
            bufferedImageBytes[dst++] = (if (v.isNaN()) 0 else (v * 255).roundToInt().coerceIn(0, 255)).toByte()
          }
        }
      }
    }

    // Channel count alone picks the raster type: three or four samples give a colour image, and
    // one gives grayscale.
    val bufferedImageType = when (channelOffsets.size) {
      3 -> BufferedImage.TYPE_3BYTE_BGR
      4 -> BufferedImage.TYPE_4BYTE_ABGR
      else -> BufferedImage.TYPE_BYTE_GRAY
    }
    return createBufferedImage(bufferedImageBytes, bufferedImageType)
  }

  override fun getSupportedFormats(): List<CidrImageChannelFormat> {
    // Any channel count other than 1, 3 or 4 throws, and single-channel images offer no format
    // choices.
    return when (shape.channelsCount) {
      1 -> listOf()
      3 -> listOf(
        CidrImageChannelFormat.BGR, CidrImageChannelFormat.RGB,
        CidrImageChannelFormat.CHANNEL0, CidrImageChannelFormat.CHANNEL1, CidrImageChannelFormat.CHANNEL2
      )
      4 -> listOf(
        CidrImageChannelFormat.BGRA, CidrImageChannelFormat.RGBA,
        CidrImageChannelFormat.CHANNEL0, CidrImageChannelFormat.CHANNEL1, CidrImageChannelFormat.CHANNEL2, CidrImageChannelFormat.CHANNEL3
      )
      else -> throw IllegalStateException()
    }
  }

  private fun createBufferedImage(
    bytes: ByteArray,
    bufferedImageType: Int
  ): BufferedImage {
    val result = BufferedImage(shape.widthPixels, shape.heightPixels, bufferedImageType)
    // The byte array is copied into the raster as interleaved samples for the whole image,
    // starting at the top-left corner.
    result.raster.setDataElements(0, 0, shape.widthPixels, shape.heightPixels, bytes)
    return result
  }
}
