package com.jetbrains.cidr.execution.debugger.actions

/**
 * The layout of an image in memory: rows of [widthPixels] pixels, each pixel [channelsCount] values of [dataType],
 * rows [rowStrideBytes] apart (packed rows by default).
 */
class CidrImageShape(
  val widthPixels: Int,
  val heightPixels: Int,
  val channelsCount: Int,
  val dataType: CidrImageDataType,
  val rowStrideBytes: Int = widthPixels * channelsCount * dataType.size,
) {
  init {
    require(widthPixels >= 0 && heightPixels >= 0) { "Negative image size ${widthPixels}x$heightPixels" }
    require(channelsCount > 0) { "An image needs at least one channel" }
    require(rowStrideBytes >= widthPixels * pixelSizeBytes) { "Row stride $rowStrideBytes is shorter than a row" }
  }

  val pixelSizeBytes: Int
    get() = channelsCount * dataType.size

  val pixelCount: Int
    get() = widthPixels * heightPixels

  /** The bytes from the first pixel to the end of the last one. */
  val sizeBytes: Int
    get() = if (pixelCount == 0) 0 else (heightPixels - 1) * rowStrideBytes + widthPixels * pixelSizeBytes

  /** The byte offsets of the pixels, row by row. */
  val pixelOffsets: Iterable<Int>
    get() = (0 until heightPixels).flatMap { y -> (0 until widthPixels).map { x -> y * rowStrideBytes + x * pixelSizeBytes } }

  /** The byte offset of the pixel at ([x], [y]), null outside the image. */
  fun getPixelOffset(x: Int, y: Int): Int? =
    if (x in 0 until widthPixels && y in 0 until heightPixels) y * rowStrideBytes + x * pixelSizeBytes else null

  override fun toString(): String = "${widthPixels}x$heightPixels, $channelsCount x $dataType"
}
