package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.memory.Address
import java.awt.image.BufferedImage

/**
 * An image found in debuggee memory, as the image viewer shows it.
 */
interface CidrImageDescriptor {
  val shape: CidrImageShape

  /** The address of the pixel at ([x], [y]). */
  fun getPixelAddress(x: Int, y: Int): Address

  /** The channel values of the pixel at ([x], [y]), comma separated; null outside the image. */
  fun getPixelData(x: Int, y: Int): String?

  /** The image in [format]; null shows the first channel as gray. */
  fun getImage(format: CidrImageChannelFormat?): BufferedImage

  /** The formats the image can be shown in, besides the default. */
  fun getSupportedFormats(): List<CidrImageChannelFormat>
}
