/*
 * Checks how a descriptor over raw bytes laid out from a start address gives pixel addresses,
 * per-pixel text and AWT images. The first test covers 8-bit channels, the second scaling of
 * 16-bit and float samples into bytes, and the third a channel count with no image format. Each
 * check builds a descriptor from a shape (width, height, channels, sample type), a start address
 * and the bytes, then queries it.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.memory.Address
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CidrByteArrayImageDescriptorTest {
  /**
   * Every descriptor here starts at 0x1000, so pixel addresses are offsets from it.
   */
  private val start = Address.fromUnsignedLong(0x1000)

  @Test
  fun bgrBytesAreShownAsColorsAndGrayChannels() {
    // 2x1 image, 3 Uint8 channels per pixel: (10, 20, 30), (40, 50, 60)
    val descriptor = CidrByteArrayImageDescriptor(CidrImageShape(2, 1, 3, CidrImageDataType.Uint8), start,
                                                  byteArrayOf(10, 20, 30, 40, 50, 60))
    // Pixel (1, 0) with three one-byte channels begins three bytes in: 0x1000 + 1 × 3 = 0x1003.
    assertEquals(Address.fromUnsignedLong(0x1003), descriptor.getPixelAddress(1, 0))
    // Pixel text lists the pixel's channel values in byte order, comma-separated.
    assertEquals("40, 50, 60", descriptor.getPixelData(1, 0))
    // x = 2 lies past the two-pixel width, so there is no pixel and the result is null rather than
    // an exception.
    assertNull(descriptor.getPixelData(2, 0))

    val rgb = descriptor.getImage(CidrImageChannelFormat.RGB)
    assertEquals(BufferedImage.TYPE_3BYTE_BGR, rgb.type)
    // In RGB format the first pixel's bytes 10, 20, 30 become red 0x0a, green 0x14, blue 0x1e. The
    // mask drops the alpha byte that getRGB adds.
    assertEquals(0x0a141e, rgb.getRGB(0, 0) and 0xffffff)
    val gray = descriptor.getImage(CidrImageChannelFormat.CHANNEL1)
    // CHANNEL1 gives a one-band image of the second channel: the second pixel's middle byte, 50.
    assertEquals(50, gray.raster.getSample(1, 0, 0))
    // For a three-channel image, BGR comes first among the supported formats.
    assertEquals(CidrImageChannelFormat.BGR, descriptor.getSupportedFormats().first())
  }

  @Test
  fun wideValuesAreScaledIntoBytes() {
    // Native byte order makes the descriptor read back the same numbers: the shorts 510 and -1
    // (all bits set), then the float 0.5.
    val bytes = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putShort(510.toShort()).putShort(-1).putFloat(0.5f).array()
    val uint16 = CidrByteArrayImageDescriptor(CidrImageShape(2, 1, 1, CidrImageDataType.Uint16), start, bytes.copyOf(4))
    val image = uint16.getImage(null)
    // 16-bit samples are scaled down to a byte: 510 becomes 2, and the all-ones sample becomes
    // 255.
    assertEquals(2, image.raster.getSample(0, 0, 0))
    assertEquals(255, image.raster.getSample(1, 0, 0))

    val float32 = CidrByteArrayImageDescriptor(CidrImageShape(1, 1, 1, CidrImageDataType.Float32), start, bytes.copyOfRange(4, 8))
    // The float 0.5 maps to the byte 128.
    assertEquals(128, float32.getImage(null).raster.getSample(0, 0, 0))
    val nan = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putFloat(Float.NaN).array()
    // A NaN sample comes out as 0 instead of failing the conversion.
    assertEquals(0, CidrByteArrayImageDescriptor(CidrImageShape(1, 1, 1, CidrImageDataType.Float32), start, nan).getImage(null).raster.getSample(0, 0, 0))
  }

  @Test
  fun twoChannelImagesHaveNoFormats() {
    val descriptor = CidrByteArrayImageDescriptor(CidrImageShape(1, 1, 2, CidrImageDataType.Uint8), start, byteArrayOf(1, 2))
    // Two channels match no image format, so asking for formats throws IllegalStateException
    // rather than returning an empty list.
    assertThrows<IllegalStateException> { descriptor.getSupportedFormats() }
  }
}
